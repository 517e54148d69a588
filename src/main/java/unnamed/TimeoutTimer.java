package unnamed;

/**
 * A widget that removes itself from its target once a timeout has passed.
 *
 */
public class TimeoutTimer extends Widget
{

    /**
     * Timeout duration, or -1 for none.
     */
    int timeout;
    /**
     * Widget that is attached to.
     */
    private Widget target;
    /**
     * Time start counting.
     */
    private long startTime;
    /**
     * Whether this timer is running.
     */
    private boolean running = false;

    /**
     * Create a timer attached to the target widget.
     */
    public TimeoutTimer(Widget target)
    {
        this.target = target;
    }

    /**
     * Removes this timer from its target when the timeout has passed.
     */
    public final void tick()
    {
        super.tick();
        // A timeout of -1 disables removal.
        if (timeout == -1)
        {
            return;
        }
        // Removal needs start() to have run and happens only when tick runs. For example, with
        // timeout 500 started at 1000, the timer goes at the first tick after 1500.
        if (running && System.currentTimeMillis() - startTime > timeout)
        {
            target.removeChild(this);
        }
    }

    public final void start()
    {
        startTime = System.currentTimeMillis();
        running = true;
    }


}
