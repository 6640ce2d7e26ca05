/*
 * Tests ZombieApplet by playing its host: a stub feeds parameters from a map, a Frame holds the
 * applet, and update() paints the world into an image whose pixel colours are then counted.
 * launch() must run first, since it sets the width and height that snapshot() sizes its image by.
 * The simulation thread is found by scanning every live thread's stack for ZombieApplet.run, which
 * lets tests count threads and join them. tearDown stops and joins those threads before disposing
 * the shared frame.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// The tests do the host's part: parameters through an AppletStub, and a Frame that makes the
// applet displayable so that createImage works. They read the world back through update().
public class ZombieAppletTest
{
    /**
     * One frame serves a whole test, so a test that launches twice removes the old applet first.
     */
    private Frame frame = new Frame();
    private ZombieApplet applet;
    private int width;
    private int height;
    /**
     * Atomic because repaint() is called on the simulation thread while the test thread reads and
     * resets the count.
     */
    private final AtomicInteger repaints = new AtomicInteger();

    private void launch(Map<String, String> params)
    {
        // Every launch map needs valid integer width and height, or Integer.parseInt throws before
        // any applet is built.
        width = Integer.parseInt(params.get("width"));
        height = Integer.parseInt(params.get("height"));
        // run() repaints once per iteration, so the count tells how many iterations ran.
        applet = new ZombieApplet()
        {
            public void repaint()
            {
                repaints.incrementAndGet();
                // The count is taken, then painting goes on as normal.
                super.repaint();
            }
        };
        applet.setStub(new AppletStub()
        {
            public boolean isActive()
            {
                return true;
            }

            public URL getDocumentBase()
            {
                return null;
            }

            public URL getCodeBase()
            {
                return null;
            }

            public String getParameter(String name)
            {
                // A name missing from the map yields null, as when a page gives no such parameter.
                return params.get(name);
            }

            public AppletContext getAppletContext()
            {
                return null;
            }

            public void appletResize(int w, int h)
            {
            }
        });
        frame.add(applet);
        // pack() makes the frame and its applet displayable, which must happen before init() runs.
        frame.pack();
        applet.init();
    }

    private int[] snapshot()
    {
        // TYPE_INT_RGB makes getRGB report alpha as 0xFF, which matches what Color.getRGB returns
        // for opaque colours.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        applet.update(image.getGraphics());
        // Pixels come back row by row, so (x, y) sits at y*width+x; with width 60, the bottom row
        // starts at 39*60 = 2340.
        return image.getRGB(0, 0, width, height, null, 0, width);
    }

    private static int count(int[] pixels, Color color)
    {
        int n = 0;
        // Only exact matches count, so a blended pixel counts toward no colour.
        for(int p : pixels)
            if(p == color.getRGB())
                n++;
        return n;
    }

    // the threads that stand inside ZombieApplet.run()
    private static List<Thread> runners()
    {
        List<Thread> found = new ArrayList<>();
        // A thread is picked up wherever run() appears in its stack, not just at the top frame.
        for(Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for(StackTraceElement f : e.getValue())
                if(f.getClassName().equals("ZombieApplet") && f.getMethodName().equals("run"))
                    found.add(e.getKey());
        return found;
    }

    // stop() lets the thread finish its iteration and pause; counts are read after that.
    private void stopAndWait() throws InterruptedException
    {
        applet.stop();
        // Each join is capped at 5 seconds, so a thread that never ends fails later checks instead
        // of hanging the run.
        for(Thread t : runners())
            t.join(5000);
    }

    @AfterEach
    public void tearDown() throws InterruptedException
    {
        // applet stays null only if launch never completed.
        if(applet != null)
            stopAndWait();
        frame.dispose();
    }

    @Test
    public void initBuildsTheWorldFromTheParameters()
    {
        launch(Map.of("width", "60", "height", "40", "seed", "3", "numHumans", "30", "numZombies", "4"));
        int[] pixels = snapshot();
        // Checks all four edges: top and bottom rows, then left and right columns, must be gray.
        for(int x = 0; x < width; x++)
        {
            assertEquals(Color.GRAY.getRGB(), pixels[x]);
            assertEquals(Color.GRAY.getRGB(), pixels[(height - 1) * width + x]);
        }
        for(int y = 0; y < height; y++)
        {
            assertEquals(Color.GRAY.getRGB(), pixels[y * width]);
            assertEquals(Color.GRAY.getRGB(), pixels[y * width + width - 1]);
        }
        // The expected counts equal the parameters, so each agent is one pixel of its own colour.
        assertEquals(30, count(pixels, Color.PINK));
        assertEquals(4, count(pixels, Color.GREEN));

        // A malformed number falls back to its default, (width*height)/50 humans.
        frame.remove(applet);
        launch(Map.of("width", "60", "height", "40", "seed", "3", "numHumans", "many"));
        // 60*40/50 = 48 pink pixels.
        assertEquals(60 * 40 / 50, count(snapshot(), Color.PINK));
    }

    @Test
    public void initReadsEveryListedParameter()
    {
        // Only column 0 (the name) and column 1 (the type) of each row are used.
        String[][] info = new ZombieApplet().getParameterInfo();
        // Each given value differs from its default, so a fallback shows as a mismatch.
        Map<String, String> params = new HashMap<>(Map.of("width", "40", "height", "30", "buildingSize", "6",
            "numHumans", "5", "numZombies", "2", "seed", "7"));
        for(String[] p : info)
            params.putIfAbsent(p[0], p[1].startsWith("float") ? "0.25" : "3");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // stderr is captured with autoflush, and the finally block restores it even if launch
        // throws.
        System.setErr(new PrintStream(log, true));
        try
        {
            launch(params);
        }
        finally
        {
            System.setErr(err);
        }
        // \R splits on any line-break sequence, whatever the platform.
        List<String> lines = Arrays.asList(log.toString().split("\\R"));
        for(String[] p : info)
            assertTrue(lines.contains("parameter " + p[0] + " = " + params.get(p[0])), p[0]);
        // Together with the contains checks, an equal count means each listed parameter is logged
        // exactly once and nothing else is.
        assertEquals(info.length, lines.stream().filter(l -> l.startsWith("parameter ")).count());
    }

    @Test
    public void simulationInfectsAndKills() throws InterruptedException
    {
        launch(Map.of("width", "60", "height", "40", "seed", "5", "numHumans", "40", "numZombies", "6",
            "fightProbability", "1", "killProbability", "1", "iterationTime", "2"));
        applet.start();
        Thread.sleep(1500);
        stopAndWait();
        int[] pixels = snapshot();
        int pink = count(pixels, Color.PINK);
        int green = count(pixels, Color.GREEN);
        int red = count(pixels, Color.RED);
        assertTrue(pink < 40, "no human was infected");
        assertTrue(red > 0, "no zombie was killed");
        // All 46 agents must still be visible, each as one of the three colours.
        assertEquals(40 + 6, pink + green + red);
    }

    @Test
    public void promptRestartLeavesOneThread() throws InterruptedException
    {
        launch(Map.of("width", "60", "height", "40", "seed", "5", "iterationTime", "20"));
        applet.start();
        Thread.sleep(300);
        // start() follows stop() at once, while the old thread may still be mid-iteration.
        applet.stop();
        applet.start();
        // longer than the old thread's iteration and pause
        Thread.sleep(300);
        assertEquals(1, runners().size());
        int[] before = snapshot();
        Thread.sleep(200);
        // Two snapshots 200 ms apart must differ if the new thread is moving the world.
        assertFalse(Arrays.equals(before, snapshot()), "the world stands still");
    }

    @Test
    public void laterRestartKeepsTheIterationTime() throws InterruptedException
    {
        launch(Map.of("width", "60", "height", "40", "seed", "5", "iterationTime", "20"));
        applet.start();
        Thread.sleep(100);
        stopAndWait();
        Thread.sleep(1500);
        // Reset after the pause, so only iterations after the restart are counted.
        repaints.set(0);
        applet.start();
        Thread.sleep(200);
        // 200 ms at 20 ms an iteration, with room for one iteration on either side
        assertTrue(repaints.get() <= 12, repaints.get() + " iterations");
    }
}
