package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host class net.minecraftforge.client.event.ScreenEvent. */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    @Cancelable
    public static class Opening extends ScreenEvent {
        private final Screen newScreen;

        public Opening(Screen current, Screen newScreen) { super(current); this.newScreen = newScreen; }

        public Screen getNewScreen() { return newScreen; }
    }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics graphics;

        protected Render(Screen screen, GuiGraphics graphics) { super(screen); this.graphics = graphics; }

        public GuiGraphics getGuiGraphics() { return graphics; }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics graphics) { super(screen, graphics); }
        }
    }

    public abstract static class MouseButtonPressed extends ScreenEvent {
        protected MouseButtonPressed(Screen screen) { super(screen); }

        @Cancelable
        public static class Pre extends MouseButtonPressed {
            /**
             * The mouse position and button are ignored here, unlike Forge's event, which keeps
             * them and has getters for them.
             */
            public Pre(Screen screen, double mouseX, double mouseY, int button) { super(screen); }
        }
    }

    public abstract static class KeyPressed extends ScreenEvent {
        private final int keyCode;

        protected KeyPressed(Screen screen, int keyCode) { super(screen); this.keyCode = keyCode; }

        public int getKeyCode() { return keyCode; }

        @Cancelable
        public static class Pre extends KeyPressed {
            /**
             * The scan code and modifiers are ignored here, unlike Forge's event, which keeps both
             * and has getters for them.
             */
            public Pre(Screen screen, int keyCode, int scanCode, int modifiers) { super(screen, keyCode); }
        }
    }
}
