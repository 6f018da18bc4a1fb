/*
 * Declares operations on named refs. It resolves a ref to another ref and reads a ref's location.
 * It can move a ref to a position while naming a backup ref, store a ref together with its branch
 * binding, and mark or remove a ref.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.Ref2;

import org.jetbrains.annotations.NotNull;

public interface RefStore {
	Ref2 resolve(Ref2 ref);

	Location readRef(Ref2 ref);

	void ensureRef(Ref2 ref) throws GitKitException2;

	void moveRef(@NotNull Ref2 name, @NotNull Location position, @NotNull Ref2 backup) throws GitKitException2;

	void storeRef(@NotNull Ref2 name, @NotNull Location position, @NotNull BranchBinding binding) throws GitKitException2;

	void markRef(@NotNull Ref2 name);

	void removeRef(@NotNull Ref2 name) throws GitKitException2;
}
