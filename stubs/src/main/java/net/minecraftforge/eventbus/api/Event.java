package net.minecraftforge.eventbus.api;

/** Stand-in for the host class net.minecraftforge.eventbus.api.Event. */
public class Event {
    private boolean canceled;

    public boolean isCancelable() { return getClass().isAnnotationPresent(Cancelable.class); }

    public boolean isCanceled() { return canceled; }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) throw new UnsupportedOperationException("Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getName());
        canceled = cancel;
    }

    /** No listener of the stand-in reads a result, so it is not kept. */
    public void setResult(Result value) {
    }

    /** Stand-in for the host class net.minecraftforge.eventbus.api.Event.Result. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
