// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.EquipmentSlot, the hand and armor slots.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(EquipmentSlot.Type.HAND, "mainhand"),
    OFFHAND(EquipmentSlot.Type.HAND, "offhand"),
    FEET(EquipmentSlot.Type.HUMANOID_ARMOR, "feet"),
    LEGS(EquipmentSlot.Type.HUMANOID_ARMOR, "legs"),
    CHEST(EquipmentSlot.Type.HUMANOID_ARMOR, "chest"),
    HEAD(EquipmentSlot.Type.HUMANOID_ARMOR, "head"),
    BODY(EquipmentSlot.Type.ANIMAL_ARMOR, "body");

    private final EquipmentSlot.Type type;
    private final String name;

    EquipmentSlot(EquipmentSlot.Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public EquipmentSlot.Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public enum Type {
        HAND,
        HUMANOID_ARMOR,
        ANIMAL_ARMOR
    }
}
