// Stand-in for NeoForge 21.1: net.neoforged.neoforge.attachment.AttachmentHolder, the data attached to one holder, one value per attachment type.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;

public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    /** This holder's value of the type, made by the type's default supplier on first use. */
    @SuppressWarnings("unchecked")
    public final <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, key -> key.defaultValueSupplier.get());
    }
}
