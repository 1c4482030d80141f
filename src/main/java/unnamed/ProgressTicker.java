/*
 * Background thread, created by the first begin call, that wakes every 300 ms to animate a target
 * ItemListScreen. It steps target.selectedOffset by 20 until it reaches threshold, resets it after
 * a fade delay, drives showHint from holdTicks and flips ItemListScreen.blinkFrame while blinking
 * is on. begin and each tick both lock the instance, so a new target and its counters are never
 * swapped in halfway through a tick. A repaint is requested only on ticks that changed something.
 */
package unnamed;

public final class ProgressTicker extends Thread
{
    private ProgressTicker() 
    {
        idle = true;
        start();
    }

    final public void run()
    {
        while (!stopRequested) 
		{
            try { sleep(300);} catch (Exception ioexception) {}
            // While idle the loop only sleeps; begin clears the flag.
            if(idle)
			{
                continue;
			}
			
            boolean needUpdate = false;				   
            synchronized(this)
            {
                // A missing target forces idle; the target's offset and hint are then reset,
                // blinking is cleared and the target is dropped so later ticks do nothing.
                if (target == null) idle = true;
                if (idle)
                {
                    if (target != null) target.selectedOffset = 0;
                    target.showHint = false;
                    ItemListScreen.blinkFrame = -1;
                    target = null;
                    continue;
                }
				
                // A negative threshold turns off stepping; the fade branch sets it to -1 when a
                // run ends.
                if (threshold >= 0)
                {
                    // stepTicks starts at 4, so the first step comes on the fourth tick and then
                    // every tick. Example with threshold 60: offsets 20, 40, 60, and at 60 fading
                    // starts and stepTicks falls to -1, which stops stepping.
                    if     (stepTicks > 0) stepTicks--;
					
                    if     (stepTicks == 0)
                    {
                        target.selectedOffset += 20;
						
                        if (target.selectedOffset >= threshold)
						{
                            fadeTicks = 8;
                            stepTicks--;
                        }
						
                        needUpdate = true;
                    }
                }
                if (fadeTicks > 0) fadeTicks--;
				
                // Once the fade count reaches 0 the offset goes back to 0, and both counters drop
                // below 0 so this runs once per cycle.
                if (fadeTicks == 0) 
                {
                    target.selectedOffset = 0;
                    fadeTicks--;
                    threshold = -1;
                    needUpdate = true;
                }

                if(holdTicks >= 0)
				{
                    needUpdate = true;
                    holdTicks--;
                }

                // The hint shows while holdTicks is between 1 and 6.
                if (holdTicks < 7 && holdTicks > 0)
				{
                    target.showHint = true;
                }
				else
				{				
                    target.showHint = false;
				}

                if (blinkTicks >= 0) blinkTicks--;
				
                if (ItemListScreen.blinking)
                {
                    needUpdate = true;
					
                    if(blinkTicks <= 0)
					{
                        blinkTicks = 2;
                    }
					
                    // blinkTicks cycles 2, 1, 0, so blinkFrame alternates between 1 and 0 while
                    // blinking is on.
                    ItemListScreen.blinkFrame = blinkTicks - 1;
                }
                else
                {
                    ItemListScreen.blinkFrame = -1;
                    if (blinkTicks >= 0) needUpdate = true;
                    blinkTicks = -1;
                }			
            }
			
            if (needUpdate)
			{
                ItemListScreen.repaintScreen();
            }
        }
    }
	
    public static void begin(int threshold, ItemListScreen target)
	{
        // On platform 13 the hint is shown at once and no thread is started.
        if(DeviceUtil.getPlatform() == 13) 
		{
            target.showHint = true;
            target.selectedOffset = 0;
            return;
        }
		
        if (instance == null)
        {
            instance = new ProgressTicker();
        }
				
        synchronized(instance)
        {
            // begin restarts the cycle: offset 0, hint off, hold and fade off, four ticks before
            // the first step.
            target.selectedOffset = 0;
            instance.threshold = threshold;
            target.showHint = false;
            instance.holdTicks = -1;
            instance.fadeTicks = -1;
            instance.stepTicks = 4;
            instance.target = target;
            instance.idle = false;
        }
    }
	
    private int threshold;
    private int holdTicks;
    private int blinkTicks;
    private int stepTicks;
    private int fadeTicks;
    private boolean idle;
	
    private boolean stopRequested = false;
    private ItemListScreen target;

    private static ProgressTicker instance;

}
