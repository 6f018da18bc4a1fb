package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Base of the commands that register a repository with a registration key (RegistrationTask,
 * RegistrationCommand): the repository, the key file given by the user and the key read from it.
 * T is the concrete command, so setters return it typed as the subclass.
 */
public abstract class RegistrationCommand2<T extends RegistrationCommand2> {

    private final AbstractRepository repository;

    private File registrationFile;

    private License registration;

    protected RegistrationCommand2(AbstractRepository repository) {
        this.repository = repository;
    }

    /**
     * Subclasses return this, typed as T.
     */
    protected abstract T self();

    public AbstractRepository getRepository() {
        return repository;
    }

    public File getRepositoryPath() {
        return repository.getDirectory();
    }

    /**
     * The layout of the repository: where its registration data and installed key live.
     */
    public RepositoryLocation getLocation() {
        return repository.getSettings();
    }

    /**
     * The platform whose registries (system and user) hold the registry records of the keys.
     */
    public PlatformSupport getStatus() {
        return repository.getUtil();
    }

    public File getRegistrationFile() {
        return registrationFile;
    }

    public T setRegistrationFile(File registrationFile) {
        this.registrationFile = registrationFile;
        // Returning self() keeps chained calls typed as the subclass. For example,
        // setRegistrationFile(f) can be followed directly by a subclass method.
        return self();
    }

    public License getRegistration() {
        return registration;
    }

    public T setRegistration(License registration) {
        this.registration = registration;
        return self();
    }

    /**
     * Reads the key from the registration file, when one is given; a key that cannot be read or
     * is not valid fails with the file in the message. Without a file the key already set stays.
     */
    protected T prepare() throws TranslatorException {
        final File file = getRegistrationFile();
        // Without a file, whatever setRegistration stored stays in place, even null. Nothing here
        // checks it.
        if (file != null) {
            final License key;
            try {
                key = License.load(file);
            } catch (LicenseException e) {
                // A read failure keeps the cause and adds the file path to the message.
                throw ContextException.wrap(e, "Failed to read a registration key from '%s'.", file);
            }
            // A load that returns no key is reported as an invalid key, apart from a failure to
            // read.
            if (key == null) {
                throw FormattedMessageException.create("Invalid registration key at '%s'.", file);
            }
            // A key read from the file replaces any key set earlier.
            setRegistration(key);
        }
        return self();
    }

    protected RegistrationCommand2 checkRegistration() throws TranslatorException {
        // Does the same as prepare(), but the result is typed as the raw base class.
        return prepare();
    }

    /**
     * The error shown when the process may not write the registry or the key.
     */
    protected TranslatorException createPermissionError() {
        // For a file keys.lic the text reads "Not enough permissions to register a registration
        // key 'keys.lic';", followed on a new line by "Please retry as system administrator."
        final String keyName = getRegistrationFile() == null
                ? "a registration key"
                : "a registration key '" + getRegistrationFile() + "'";
        return FormattedMessageException.create("Not enough permissions to register %s;\nPlease retry as system administrator.", keyName);
    }
}
