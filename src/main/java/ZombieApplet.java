/*
 * Runs a zombie-outbreak simulation on a pixel grid and shows it as an applet. init reads applet
 * parameters, draws random rectangular buildings into an off-screen image, and places humans and
 * zombies on empty pixels. start launches a thread whose run loop steps every being, repaints and
 * sleeps to keep a steady iteration rate. The image is both the display and the shared world
 * state: beings find walls, each other and targets only by reading pixel colours. Each being's
 * behaviour comes from the shared BeingType object it currently holds, so infection, panic,
 * fighting and death are just type swaps.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Random;

public class ZombieApplet extends Applet implements Runnable
{
    public String getAppletInfo()
    {
        return "Zombie Infection Applet 1.0, (c) 2003 Jane Doe <jdoe@mail.example>";
    }
    
    /**
     * Cell state is encoded only by these colours, so they must all differ; peek results are
     * compared to them with equals.
     */
    private static final Color COLOR_EMPTY = Color.BLACK;
    private static final Color COLOR_WALL = Color.GRAY;
    private static final Color COLOR_HUMAN = Color.PINK;
    private static final Color COLOR_ZOMBIE = Color.GREEN;
    private static final Color COLOR_CORPSE = Color.RED;
    
    /**
     * One shared instance per type; a being changes behaviour by pointing at another one. They are
     * instance fields because the inner type classes read the applet's parameters and Random.
     */
    private final BeingType TYPE_HUMAN       = new HumanType();
    private final BeingType TYPE_FIGHTINGHUMAN = new FightingHumanType();
    private final BeingType TYPE_PANICKEDHUMAN = new PanickedHumanType();
    private final BeingType TYPE_ZOMBIE      = new ZombieType();
    private final BeingType TYPE_CORPSE      = new CorpseType();
    
    // the directions
    private static final int N = 0;
    private static final int E = 1;
    private static final int S = 2;
    private static final int W = 3;
    
    /**
     * Indexed by direction 0 to 3. Neighbouring indices are quarter turns apart, so adding 1 or -1
     * mod 4 turns sideways and adding 2 reverses; for example, direction 1 steps x+1 and direction
     * 3 steps x-1.
     */
    private static final int[] DX = { 0, +1, 0, -1 };
    private static final int[] DY = { +1, 0, -1, 0 };

    // the size of the universe
    private int w;
    private int h;
    
    // building generator parameters
    private float buildingCoverage;
    private int buildingSize;
    private float buildingVariance;
    
    // initial conditions
    private int numHumans;
    private int numZombies;
    
    // being parameters
    private int humanSpeed;
    private int zombieSpeed; 
    private float panicMultiplier;
    private float humanTurnProbability;
    private float zombieTurnProbability;
    private float fightProbability;
    private float killProbability;
    private float calmdownProbability;
    private int humanVisionRange;
    private int zombieVisionRange;
    
    // system parameters
    private int iterationTime;
    
    // instance variables
    private BufferedImage world;
    private Graphics worldg;
    private Being[] beings;
    /**
     * Volatile so the run loop sees stop() clearing it; it also marks which thread is allowed to
     * keep looping.
     */
    private volatile Thread thread;
    /**
     * -1 means pause has not run yet; otherwise it holds the clock time of the previous pause.
     */
    private long t0 = -1;
    /**
     * The last computed sleep, possibly negative; pause subtracts it, clamped at zero, to recover
     * the time spent working.
     */
    private int sleepTime;
    private Random rnd;

    // parameter information
    private static final String[][] PARAM_INFO =
    {
        { "width", "int", "the east-west width of the world" },
        { "height", "int", "the north-south height of the world" },
        { "buildingCoverage", "float (0-1)", "the approximate fraction of the total area covered by buildings" },
        { "buildingSize", "int", "the average size (edge length) of the buildings" },
        { "buildingVariance", "float (0-1 ish)", "the relative variance in the sizes of the buildings (0 = perfectly uniform)" },
        { "numHumans", "int", "the initial number of humans" },
        { "numZombies", "int", "the initial number of zombies" },
        { "humanSpeed", "int (1-10ish)", "the speed at which humans walk" },
        { "zombieSpeed", "int (1-5ish)", "the speed at which zombies shamble" },
        { "panicMultiplier", "float (>1)", "the speed of a panicked human, relative to a calm one" },
        { "humanTurnProbability", "float (0-1)", "the chance that a human will change direction at the start of an iteration" },
        { "zombieTurnProbability", "float (0-1)", "the chance that a zombie will change direction at the start of an iteration" },
        { "fightProbability", "float (0-1)", "the chance that a human who sees a zombie will decide to fight rather than panic" },
        { "killProbability", "float (0-1)", "the chance that a fighting human who attacks a zombie will kill it" },
        { "calmdownProbability", "float (0-1)", "the chance that a panicked human who can no longer see a zombie will calm down at the end of an iteration" },
        { "humanVisionRange", "int (>humanSpeed)", "the range of human vision" },
        { "zombieVisionRange", "int (>zombieSpeed)", "the range of zombie vision" },
        { "iterationTime", "int", "the number of milliseconds per iteration (defaults to 100)" },
        { "seed", "long", "the seed for the random number generator" },
    };
    
    public String[][] getParameterInfo()
    {
        return PARAM_INFO;
    }
    
    // inits
    public void init()
    {
        // Order matters: parameters give the size and seed, the Random is needed by the building
        // generator, and beings can only be placed once walls are drawn.
        initParameters();
        initSupport();
        initWorld();
        initBeings();
    }

    private void initParameters()
    {        
        // Defaults scale with the applet's size; for example, a 400 by 300 world gives buildings
        // of (400+300)/20 = 35 pixels and 120000/50 = 2400 humans.
        w = getParameter("width", getWidth());
        h = getParameter("height", getHeight());
        buildingCoverage = getParameter("buildingCoverage", 2.0f / 3);
        buildingSize = getParameter("buildingSize", (w+h)/20);
        buildingVariance = getParameter("buildingVariance", 1.0f / 3);
        numHumans = getParameter("numHumans", (w*h)/50);
        numZombies = getParameter("numZombies", 1);
        humanSpeed = getParameter("humanSpeed", 2);
        zombieSpeed = getParameter("zombieSpeed", 1);
        panicMultiplier = getParameter("panicMultiplier", 2.0f);
        humanTurnProbability = getParameter("humanTurnProbability", 0.2f);
        zombieTurnProbability = getParameter("zombieTurnProbability", 0.5f);
        fightProbability = getParameter("fightProbability", 0.5f);
        killProbability = getParameter("killProbability", 0.5f);
        calmdownProbability = getParameter("calmdownProbability", 0.1f);
        humanVisionRange = getParameter("humanVisionRange", 5);
        zombieVisionRange = getParameter("zombieVisionRange", 2);
        iterationTime = getParameter("iterationTime", 100);
    }
    
    private void initSupport()
    {
        // A given seed makes a run repeatable; without one the clock is used.
        rnd = new Random(getParameter("seed", System.currentTimeMillis()));
    }
    
    private void initWorld()
    {
        world = (BufferedImage)createImage(w, h);
        worldg = world.getGraphics();
        
        rect(0, 0, w, h, COLOR_EMPTY, true);
        

        int bw, bh, bx, by;
        int ba = 0;
        // Keeps adding buildings until the summed areas reach the target fraction. Overlapping
        // buildings are counted in full each time, so the painted wall area can stay below the
        // target.
        while((float)ba / (w*h) < buildingCoverage)
        {
            // Each edge is Gaussian around buildingSize, scaled by buildingVariance; for example,
            // size 35, variance 1/3 and a draw of 1.5 give 35 * 1.5 = 52 after truncation.
            bw = (int)(buildingSize * (1 + rnd.nextGaussian() * buildingVariance));
            bh = (int)(buildingSize * (1 + rnd.nextGaussian() * buildingVariance));
            bx = rnd.nextInt(w - bw);
            by = rnd.nextInt(h - bh);
            // drawRect covers bx-1 through bx+bw, so this clears a one-pixel outline just outside
            // the new building and cuts an empty gap through any older building it touches.
            rect(bx - 1, by - 1, bw + 1, bh + 1, COLOR_EMPTY, false);
            rect(bx, by, bw, bh, COLOR_WALL, true);
            ba += bw*bh;
        }
        
        // drawRect with w-1 and h-1 covers the outermost row and column, closing the world so
        // beings cannot walk off it.
        rect(0, 0, w - 1, h - 1, COLOR_WALL, false);
    }
    
    private void initBeings()
    {
        // Humans fill the front of the array and zombies the end; this is also the order beings
        // act in each step and the order findBeing searches.
        beings = new Being[numHumans + numZombies];
        for(int i = 0; i < numHumans; i++)
            beings[i] = initBeing(TYPE_HUMAN);
        for(int i = 0; i < numZombies; i++)
            beings[numHumans + i] = initBeing(TYPE_ZOMBIE);
    }
    
    private Being initBeing(BeingType type)
    {
        int x = 0, y = 0;
        // (0,0) lies on the border wall, so at least one random position is always drawn, and
        // drawing repeats until an empty pixel is hit.
        while(!peek(x, y).equals(COLOR_EMPTY))
        {
            x = rnd.nextInt(w);
            y = rnd.nextInt(h);
        }
        // The Being constructor plots the being, so later placements see this pixel as taken.
        int d = rnd.nextInt(4);
        return new Being(x, y, d, type);
    }
    
    /**
     * Holds the position and heading of one creature; its behaviour and colour come from its
     * current BeingType.
     */
    private class Being
    {
        private int x;
        private int y;
        private int dir;
        private BeingType type;
        
        public Being(int ix, int iy, int id, BeingType itype)
        {
            x = ix;
            y = iy;
            dir = id;
            type = itype;
            plot(x, y, getColor());
        }
        
        public int getX()
        {
            return x;
        }
        
        public int getY()
        {
            return y;
        }
        
        public int getDirection()
        {
            return dir;
        }
        
        public BeingType getType()
        {
            return type;
        }
        
        public void setType(BeingType itype)
        {
            type = itype;
        }
        
	        public Color getColor()
        {
            return type.getColor();
        }
        
        public void moveTo(int ix, int iy)
        {
            x = ix;
            y = iy;
        }
        
        public void move()
        {
            // Moves one cell without checking; move(int) checks the target with turnToEmpty first.
            moveTo(x + DX[dir], y + DY[dir]);
        }
        
        /**
         * Takes up to n single steps, turning if needed toward an empty neighbour before each one,
         * and stops early once all four directions are blocked. The step loop erases the being's
         * pixel before this runs, so the being never blocks itself.
         */
        public void move(int n)
        {
            for(int i = 0; i < n; i++)
	        {
	            if(!turnToEmpty())
	                return;
	            move();
            }
        }

        public void turnTo(int id)
        {
            dir = id;
        }
        
        public void turn(int n)
        {
            // Adding 4 keeps the sum non-negative for n = -1; for example, dir 0 turned by -1
            // gives (0-1+4)%4 = 3.
            turnTo((dir + n + 4) % 4);
        }
        
        public boolean turnToEmpty()
        {
            // One rotation sense is kept for all four checks, so they visit ahead, one side,
            // behind and the other side, stopping on the first empty cell. If none is empty, four
            // turns bring the heading back to where it started.
            int n = rnd.nextBoolean() ? 1 : -1;
            for(int i = 0; i < 4; i++)
	        {
	            if(peekAhead().equals(COLOR_EMPTY))
	                return true;
	            turn(n);
	        }
            return false;
        }
        
        public void step()
        {
            type.step(this);
        }
        
        public Color peekAhead()
        {
            return peek(x + DX[dir], y + DY[dir]);
        }
        
        public Color peekAhead(int d)
        {
            return peek(x + DX[dir] * d, y + DY[dir] * d);
        }
        
        public Color lookAhead(int n)
        {
            // Returns the colour of the nearest non-empty cell within n cells straight ahead, so a
            // wall or any being hides whatever lies behind it.
            for(int i = 1; i <= n; i++)
	        {
	            Color color = peekAhead(i);
	            if(!color.equals(COLOR_EMPTY))
	                return color;
            }
            return COLOR_EMPTY;
        }
        
        public Being getVictim()
        {
            // Looks up the being on the cell ahead. Callers only reach this after peekAhead showed
            // a being's colour there.
            return findBeing(x + DX[dir], y + DY[dir]);
        }
    }
    
    private abstract class BeingType
    {
        public abstract Color getColor();
        
        public abstract void step(Being b);
    }
    
    /**
     * The fighting and panicked subclasses inherit getColor from here, so they look like calm
     * humans both on screen and to zombies.
     */
    private class HumanType extends BeingType
    {
        private HumanType()
        {
        }
        
	    public Color getColor()
        {
            return COLOR_HUMAN;
        }
        
	    public void step(Being self)
        {
            // The random turn happens before moving and the zombie check after, so a reaction to a
            // zombie takes effect from the next step.
            if(rnd.nextFloat() < humanTurnProbability)
	            self.turn(rnd.nextBoolean() ? 1 : -1);
            self.move(humanSpeed);
            if(self.lookAhead(humanVisionRange).equals(COLOR_ZOMBIE))
            {
	            if(rnd.nextFloat() < fightProbability)
	                self.setType(TYPE_FIGHTINGHUMAN);
	            else
                {
	                // Reverses to face away from the zombie just seen before becoming panicked.
	                self.turn(2);
	                self.setType(TYPE_PANICKEDHUMAN);
                }
            }
        }
    }

    private class FightingHumanType extends HumanType
    {
        private FightingHumanType()
        {
        }
        
        public void step(Being self)
        {
            // Keeps its heading while a zombie is in sight, so it walks toward it; otherwise it
            // wanders like a calm human.
            if(!self.lookAhead(humanVisionRange).equals(COLOR_ZOMBIE))
            	if(rnd.nextFloat() < humanTurnProbability)
            		self.turn(rnd.nextBoolean() ? 1 : -1);
            self.move(humanSpeed);
            // Only a zombie directly ahead after the move can be hit. Success makes it a corpse,
            // which never acts but stays on the grid as an obstacle.
            if(self.peekAhead().equals(COLOR_ZOMBIE))
                if(rnd.nextFloat() < killProbability)
                {
                    self.getVictim().setType(TYPE_CORPSE);
                }
        }
    }        
    
    private class PanickedHumanType extends HumanType
    {
        private PanickedHumanType()
        {
        }
        
        public void step(Being self)
        {
            // The speed is truncated to an int; for example, multiplier 2.0 with speed 2 gives 4
            // cells, while 1.5 with speed 1 gives 1.
            self.move((int)(panicMultiplier * humanSpeed));
            // Keeps turning away while a zombie is in sight; only when none is seen does it get a
            // chance each step to calm down.
            if(self.lookAhead(humanVisionRange).equals(COLOR_ZOMBIE))
	            self.turn(2);
            else
                if(rnd.nextFloat() < calmdownProbability)
	                self.setType(TYPE_HUMAN);
        }
    }
    
    private class ZombieType extends BeingType
    {
        private ZombieType()
        {
        }
        
        public Color getColor()
        {
            return COLOR_ZOMBIE;
        }
        
	    public void step(Being self)
        {
            // Holds its heading while a human is in sight, so it closes in, and this includes
            // fighting and panicked humans.
            if(!self.lookAhead(zombieVisionRange).equals(COLOR_HUMAN))
	            if(rnd.nextFloat() < zombieTurnProbability)
	                self.turn(rnd.nextBoolean() ? 1 : -1);
            self.move(zombieSpeed);
            // The victim turns zombie at once, but its pixel keeps the human colour until its own
            // turn in the step loop replots it.
            if(self.peekAhead().equals(COLOR_HUMAN))
                self.getVictim().setType(TYPE_ZOMBIE);
        }
    }
    
    private class CorpseType extends BeingType
    {
        private CorpseType()
        {
        }
        
	    public Color getColor()
        {
            return COLOR_CORPSE;
        }
        
	    /**
	     * Does nothing, yet the step loop still replots corpses each pass, so they stay in place
	     * as walls.
	     */
	    public void step(Being self)
        {
        }
    }
    
    public void start()
    {
        // Checking and assigning under the lock stops two overlapping calls from creating two
        // threads; the thread is started outside the lock.
        synchronized (this)
        {
            if(thread != null)
                return;
            thread = new Thread(this);
        }
        thread.start();
    }
    
    public void stop()
    {
        thread = null;
    }
    
    // the simulator engine
    
    public void run()
    {
        // stop() clears the volatile field and start() may set a new thread, so the loop ends after
        // the current iteration once the field no longer holds this thread. A later start() resumes
        // the same world.
        while(thread == Thread.currentThread())
        {
            step();
            repaint();
            pause();
        }
    }
    
    /**
     * Each being is erased, stepped and replotted in turn, so later beings in the same pass see
     * earlier ones at their new positions and colours.
     */
    private void step()
    {
        for(int i = 0; i < beings.length; i++)
        {
            Being b = beings[i];
            plot(b.getX(), b.getY(), COLOR_EMPTY);
            b.step();
            plot(b.getX(), b.getY(), b.getColor());
        }
    }
    
    private void pause()
    {
        try
        {
            long t1 = System.currentTimeMillis();
            // The first call has no previous time, so it sleeps the full iteration time.
            if(t0 == -1)
                sleepTime = iterationTime;
            else
            {
                // el is the time spent outside sleep, in stepping and repainting. With
                // iterationTime 100, a previous sleep of 100 and 130 ms since the last call, el is
                // 30 and the next sleep is 70. If work takes longer than iterationTime, no sleep
                // happens, and a negative sleepTime is no sleep, not a debt to run off later.
                int el = (int)(t1 - t0) - Math.max(sleepTime, 0);
                sleepTime = iterationTime - el;
            }
            // Recorded before sleeping, so the next interval includes this sleep, which the next
            // call subtracts back out.
            t0 = t1;
            if(sleepTime > 0)
                Thread.sleep(sleepTime);
        }
        catch(InterruptedException e)
        {
        }        
    }
    
    // low-level utility
    
    private void plot(int x, int y, Color color)
    {
        worldg.setColor(color);
        // A line with equal endpoints fills a single pixel.
        worldg.drawLine(x, y, x, y);
    }
    
    private void rect(int x, int y, int w, int h, Color color, boolean fill)
    {
        worldg.setColor(color);
        if(fill)
	        worldg.fillRect(x, y, w, h);
        else
	        worldg.drawRect(x, y, w, h);
    }
    
    private Color peek(int x, int y)
    {
        // Anything outside the grid reads as wall. Color(int) builds an opaque colour from the
        // pixel's RGB so equals can match it against the constants.
        return (x >= 0 && x < w && y >= 0 && y < h) ? new Color(world.getRGB(x, y)) : COLOR_WALL;
    }
    
    private Being findBeing(int x, int y)
    {
        // Scans in array order and returns the first being at the cell, corpses included, or null
        // if none is there.
        for(int i = 0; i < beings.length; i++)
        {
            Being b = beings[i];
            if((b.getX() == x) & (b.getY() == y))
	            return b;
        }
        return null;
    }
    
	// rendering optimisation: suppress painting of the background
    public void update(Graphics g)
    {
        // Replaces the default update, which would clear the component first, and simply draws the
        // whole world image.
        g.drawImage(world, 0, 0, null);
    } 
    
    // parameter utilities

    private int getParameter(String name, int defval)
    {
        // A missing parameter (null) or text that fails to parse leaves the default in place;
        // either way the value used is logged to standard error.
        String val = getParameter(name);
        if(val != null)
        {
        	try
            {
        		defval = Integer.parseInt(val);
            }
        	catch(NumberFormatException e)
            {
            }
        }
        System.err.println("parameter " + name + " = " + defval);
        return defval;
    }
    
    private long getParameter(String name, long defval)
    {
        // Same fallback rule as the int version, parsed as a long for the seed.
        String val = getParameter(name);
        if(val != null)
        {
            try
            {
                defval = Long.parseLong(val);
            }
            catch(NumberFormatException e)
            {
            }
        }
        System.err.println("parameter " + name + " = " + defval);
        return defval;
    }
    
    private float getParameter(String name, float defval)
    {
        // Same fallback rule, parsed as a float for the probabilities and ratios.
        String val = getParameter(name);
        if(val != null)
        {
            try
            {
	            defval = Float.parseFloat(val);
            }
            catch(NumberFormatException e)
            {
            }
        }
        System.err.println("parameter " + name + " = " + defval);
        return defval;
    }    
}
