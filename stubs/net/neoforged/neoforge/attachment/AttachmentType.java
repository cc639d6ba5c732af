// Stand-in for NeoForge 21.1: net.neoforged.neoforge.attachment.AttachmentType, the key of data attached to entities and other holders.
package net.neoforged.neoforge.attachment;

public final class AttachmentType<T> {
    private AttachmentType() {
    }
}
