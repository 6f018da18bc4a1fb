package org.tmatesoft.translator.cli;

/*package*/ class HelpCommand$1 {
}
