// Stand-in for Ponder: net.createmod.ponder.api.element.InputElementBuilder, configures a scene input hint.
package net.createmod.ponder.api.element;

public interface InputElementBuilder {
    InputElementBuilder rightClick();
}
