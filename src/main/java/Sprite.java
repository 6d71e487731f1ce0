/*
 * Models one game object with a 16.16 fixed-point position and velocity, a centred collision box
 * and an animation built from a frame-index array drawn through the shared SolarGame.spriteSheet.
 * move applies the current velocity and then picks the next velocity from the movement pattern
 * chosen by state. drawAndAdvance draws the current frame and advances tick. The two methods share
 * tick: it selects the animation frame, it times several movement patterns, and it wraps to 0 at
 * the end of each animation cycle. reset takes a sprite out of use, and init or copyFrom loads it
 * again.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    // === Sprite behavior type constants ===
    static final byte KIND_NONE = 0;
    static final byte KIND_LOOP = 1;         // State is cleared when the animation wraps
    static final byte KIND_ONESHOT = 2;
    static final byte KIND_TIMED = 3;
    static final byte KIND_OFFSCREEN = 4;    // Not removed when above the top of the screen
    static final byte KIND_5 = 5;
    static final byte KIND_6 = 6;
    static final byte KIND_7 = 7;
    static final byte KIND_STOP = 10;        // Reset when the animation ends

    // === Fields ===
    Sprite next = null;
    boolean active = false;             // Whether this sprite is currently in use

    int posX = 0, posY = 0;             // Current X/Y position (65536 fixed-point)
    int speedX = 0, speedY = 0;         // Velocity in X/Y directions (also fixed-point)

    /**
     * init narrows the collider sizes to a byte, so values outside -128..127 wrap.
     */
    byte halfWidth = 0;                 // Half width of collider (used for collision checks)
    byte halfHeight = 0;                // Half height of collider
    byte damage = 0;
    byte kind = 0;                      // Sprite type (see above KIND_ constants)

    byte state = 0;                     // Behavior state (selects the movement pattern)
    short hitPoints = 0;
    byte frameCount = 0;                // Total number of animation frames
    int frameDelay = 1;                 // Delay between animation frames (in ticks)

    short scoreValue = 0;

    /**
     * A negative value delays the sprite, because drawAndAdvance counts it up to 0 without
     * drawing. From 0 upward, tick divided by frameDelay picks the frame, and move uses tick to
     * time patterns 12, 25, 74 and 76.
     */
    int tick = 0;                       // Universal ticker (used by many sprite types)
    /**
     * Set to -1, it reaches -11 on the tenth drawAndAdvance call, and the sprite is reset on that
     * call.
     */
    byte pause = 0;                     // Counts down once negative; the sprite resets below -10

    /**
     * Takes effect only when frames has an entry at index frameCount, and it is cleared after
     * every draw, so it must be set again before each drawAndAdvance call.
     */
    boolean showLast = false;           // Draw the frame at index frameCount over the current one
    byte[] frames = null;               // Array of all frame indices for this sprite

    static final int FIXED_ONE = 65536; // 1.0 in fixed-point calculations
    
    // === Constructors ===
    public Sprite() {  // Default constructor
    }

    public Sprite(int halfWidth, int halfHeight, byte type, int hitPoints, int damage, int frameCount, int frameDelay, int scoreValue, int state, byte[] frames) {
        init(halfWidth, halfHeight, type, hitPoints, damage, frameCount, frameDelay, scoreValue, state, frames);
    }

    // === Initialization ===
    void init(int halfWidth, int halfHeight, byte kind, int hitPoints, int damage, int frameCount, int frameDelay, int scoreValue, int state, byte[] frameData) {
        // The narrowing casts wrap state to a byte and hitPoints and scoreValue to a short.
        // Position, velocity, pause, showLast and active are left unchanged, so a reused sprite
        // keeps them until they are set explicitly.
        this.halfWidth = (byte) halfWidth;
        this.halfHeight = (byte) halfHeight;
        this.kind = kind;
        this.hitPoints = (short) hitPoints;
        this.damage = (byte) damage;
        this.frameCount = (byte) frameCount;
        this.frameDelay = frameDelay;
        this.scoreValue = (short) scoreValue;
        this.state = (byte) state;
        tick = 0;

        // The frame indices go into a new array, so later changes to frameData do not reach this
        // sprite. A null frameData throws NullPointerException.
        this.frames = new byte[frameData.length];
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = frameData[i];
        }
    }

    /**
     * Takes another sprite's kind, collider and animation setup through init, which copies its
     * frames array. tick restarts at 0, position and velocity are not copied, and other.frames
     * must not be null.
     */
    void copyFrom(Sprite other) {
        init(
            other.halfWidth, other.halfHeight, other.kind, other.hitPoints,
            other.damage, other.frameCount, other.frameDelay,
            other.scoreValue, other.state, other.frames
        );
    }

    // === Drawing/Animation ===
    void drawAndAdvance(Graphics g) {
        // Each call with a negative tick moves it one step toward 0, so the sprite's first
        // appearance is delayed by that many calls.
        if (tick < 0) {
            tick++;
            return;
        }

        // States above 70 draw frame 0 beneath the current one
        if (state > 70 && tick / frameDelay > 0 ) {
            drawFrame(g, 0);
        }

        // frameDelay must be nonzero or this division throws. Example: frameDelay 3 and tick 7
        // draw frame 2.
        drawFrame(g, tick / frameDelay);

        if (showLast && frames.length > frameCount) {
            drawFrame(g, frameCount);
        }

        tick++;

        // === Timed Deactivation ===
        if (pause < 0) {
            pause--;
        }

        // When reset runs here, kind becomes 0 and frameCount becomes 0, so the end check below
        // only sets tick back to 0.
        if (pause < -10) {
            reset();
        }

        // === Animation End Handling ===
        if (tick >= frameCount * frameDelay) {
            // Example: frameCount 4 and frameDelay 3 show frames 0 to 3 for ticks 0 to 11, and
            // tick 12 wraps here to 0.
            tick = 0;

            if (kind == KIND_STOP) {
                reset();
            }

            if (kind == KIND_LOOP) {
                state = 0;
            }
        }

        showLast = false;
    }

    void drawFrame(Graphics g, int frameIndex) {
        // Any exception from the frame lookup or the sheet, such as frames being null after reset
        // or an index past its end, is caught here, so only this frame goes undrawn.
        try {
            // A KIND_LOOP sprite in state -1 shows the last entry of frames instead of the
            // animation frame.
            if (kind == KIND_LOOP && state == -1) {
                // Dividing by FIXED_ONE truncates to whole pixels, so 2.5 px (163840) draws at 2.
                SolarGame.spriteSheet.draw(g, frames[frames.length - 1], posX / FIXED_ONE, posY / FIXED_ONE);
            } else {
                SolarGame.spriteSheet.draw(g, frames[frameIndex], posX / FIXED_ONE, posY / FIXED_ONE);
            }
        } catch (Exception e) {
        }
    }

    // === Movement ===
    void setPosition(int newX, int newY) {
        posX = newX;
        posY = newY;
    }

    void setVelocity(int newXVel, int newYVel) {
        speedX = newXVel;
        speedY = newYVel;
    }

    void move() {
        // The velocity is applied before the pattern below updates it, so a new speed takes effect
        // on the next call.
        posX += speedX;
        posY += speedY;
        
        if (pause < 0) {
         return; // A sprite counting down to its reset keeps its current velocity
        }
        // Adjust the velocity according to the movement pattern of the state
        switch (state) {
            case 4:
                // FIXED_ONE * 10 means 10 pixels per call.
                speedY = FIXED_ONE * 10;
                break;
            case 7:
            case 8:
                speedY = FIXED_ONE * 7;
                break;
            case 9:
            case 60:
                speedY = FIXED_ONE * 6;
                break;
            case 10:
                speedY = FIXED_ONE * 8;
                break;
            case 11:
                speedY = FIXED_ONE * 5 / 2;
                break;
            case 12:
            case 25:
                // tick is the animation counter, so after each animation wrap the sprite again
                // holds still for ticks 0 to 6 before it moves 1 pixel per call.
                if (tick > 6) {
                    speedY = FIXED_ONE;
                } else {
                   speedY = 0;
                }
                break;
             // 2796202 and 5592405 are about 42.67 and 85.33 px in fixed point, so the sprite
             // falls at 3, then 2, then 1 px per call.
             case 13:
                // Slow down at one and two thirds of the screen height
                if (posY < 2796202) {                        
                    speedY = FIXED_ONE * 3;
                } else if (posY >= 2796202 && posY < 5592405) {
                    speedY = FIXED_ONE * 2;
                } else {
                    speedY = FIXED_ONE;
                }
                break;    
            // Falls at 2 px until posY reaches 1677721 (about 25.6 px) and then hovers.
            // Horizontally it turns right below 20 px (1310720) and left beyond 108 px, and keeps
            // its direction in between. If it has no horizontal speed, it heads toward x 64.
            case 14:
            case 24:
                if (posY < 1677721) {
                    speedY = FIXED_ONE * 2;
                } else {
                    speedY = 0;
                }

                if (posX < 1310720) {
                    speedX = FIXED_ONE;
                }
                
                if (posX > 108 * FIXED_ONE) {
                    speedX = -1 * FIXED_ONE; // Move left if out of bounds
                }
                if (speedX == 0) {
                    speedX = FIXED_ONE * ((posX > 64 * FIXED_ONE) ? -1 : 1); // Reset horizontal direction
                }
                break;
            case 15:
                speedY = FIXED_ONE;
                break;
            // SolarGame.scrollSpeed is read on every call, so a change to it moves these sprites
            // at once.
            case 16:
            case 17:
            case 18:
            case 19:
            case 22:
                // Vertical scroll
                speedY = SolarGame.scrollSpeed;
                break;
            // Falls 2.5 px per call. Once below about 42.67 px (2796202) it also drifts right 2.5
            // px, while state 21 drifts left by the same amount (-5 * 32768).
            case 20:
                if (posY > 2796202) {
                    speedX = FIXED_ONE * 5 / 2;
                }
                speedY = FIXED_ONE * 5 / 2; // down
                break;
            case 21:
                if (posY > 2796202) {
                    speedX = -5 * FIXED_ONE / 2;
                }
                speedY = FIXED_ONE * 5 / 2; // down
                break;            
            // Bounces inside x and y 10..118 px at 3 px per axis, and a zero component is first
            // given a direction. The turn only fires while the sprite moves outward, so a sprite
            // already past a bound is not flipped back and forth on every call.
            case 23:
            case 61:
                // *** Bouncing between walls logic below ***
                if (speedX == 0) {
                    speedX = -3 * FIXED_ONE; // Set initial horizontal direction
                }

                if (speedY == 0) {
                    speedY = 3 * FIXED_ONE; // Set initial vertical direction
                }

                if ((posX < 10 * FIXED_ONE && speedX < 0) || (posX > 118 * FIXED_ONE && speedX > 0)) {
                    speedX *= -1; // Turn at the left or right bound
                }

                if ((posY < 10 * FIXED_ONE && speedY < 0) || (posY > 118 * FIXED_ONE && speedY > 0)) {
                    speedY *= -1;
                }
                break;
            // Patrols 10..118 px at 2 px per call while sinking 0.5 px per call.
            case 26:
            case 27:      
                if (speedX == 0) {
                    speedX = -2 * FIXED_ONE; // Set initial horizontal direction
                }

                if ((posX < 10 * FIXED_ONE && speedX < 0)
                        || (posX > 118 * FIXED_ONE && speedX > 0)) {
                    speedX *= -1; // Turn at the left or right bound
                }
                
                speedY = FIXED_ONE / 2;
                break;
            // Works like 14 and 24, except that the leftward turn at 108 px sets 1.5 px per call
            // (-3 * 32768), while the rightward turn stays at 1 px.
            case 28:
                if (posY < 1677721) {
                    speedY = FIXED_ONE * 2;
                } else {
                    speedY = 0;
                }

                if (posX < 1310720) {
                    speedX = FIXED_ONE;
                }

                if (posX > 108 * FIXED_ONE) {
                    speedX = -3 * FIXED_ONE / 2; // Move left if out of bounds
                }
                if (speedX == 0) {
                    speedX = FIXED_ONE * ((posX > 64 * FIXED_ONE) ? -1 : 1); // Reset horizontal direction
                }
                break;
            // Uses the same thresholds as 13 at slower speeds: 2, then 1, then 0.5 px per call.
            case 29:
                // Slow down at one and two thirds of the screen height
                if (posY < 2796202) {                        
                    speedY = FIXED_ONE * 2;
                } else if (posY >= 2796202 && posY < 5592405) {
                    speedY = FIXED_ONE;
                } else {
                    speedY = FIXED_ONE/2;
                }
                break;
            // Patrols 10..118 px at 1 px per call while falling 1 px per call.
            case 30: 
                if (speedX == 0) {
                    speedX = -1 * FIXED_ONE; // Set initial horizontal direction
                }

                if ((posX < 10 * FIXED_ONE && speedX < 0)
                        || (posX > 118 * FIXED_ONE && speedX > 0)) {
                    speedX *= -1; // Turn at the left or right bound
                }

                speedY = FIXED_ONE;
                break;
            case 41:
                // Move up
                speedY = -10 * FIXED_ONE;
                break;
            // States 54 and 55 follow the scroll speed, like 16 to 22.
            case 54:
                speedY = SolarGame.scrollSpeed;
                break;
            case 55:
                speedY = SolarGame.scrollSpeed;
                break;
            case 56:
                // Scroll down while moving left and right
                speedY = SolarGame.scrollSpeed;
                
                // Turns at 5 px and 123 px, moving 1 px per call.
                if (posX < 5 * FIXED_ONE) {
                    speedX = FIXED_ONE;
                }

                if (posX > 123 * FIXED_ONE) {
                    speedX = -1 * FIXED_ONE; // Move left if out of bounds
                }
                if (speedX == 0) {
                    speedX = FIXED_ONE * ((posX > 64 * FIXED_ONE) ? -1 : 1); // Reset horizontal direction
                }
                break;
            // Starts rising at half the scroll speed. Once it is above 10 px while rising, it
            // falls at 1.5 times the scroll speed: scrollSpeed 65536 gives -32768 upward, then
            // 98304 downward, and it keeps falling from then on.
            case 57:
            case 58:
            case 59:
                if (speedY == 0) {
                    speedY = -1 * SolarGame.scrollSpeed/2; // Set initial vertical direction
                }
                
                if (speedY < 0 && posY < 10 * FIXED_ONE ) {
                    speedY = SolarGame.scrollSpeed * 3/2; // -> Flip!
                }
                break;
            // Bounces in the box x 40..88, y 20..108 px, at 0.5 px per call horizontally and 1 px
            // vertically.
            case 71:
                if (speedX == 0) {
                    speedX = -FIXED_ONE / 2; // Set initial horizontal direction
                }
                
                if (speedY == 0) {
                    speedY = FIXED_ONE; // Set initial vertical direction
                }

                if ((posX < 40 * FIXED_ONE && speedX < 0)
                        || (posX > 88 * FIXED_ONE && speedX > 0)) {
                    speedX *= -1; // Turn at the left or right bound
                }

                if ((posY < 20 * FIXED_ONE && speedY < 0)
                        || (posY > 108 * FIXED_ONE && speedY > 0)) {
                    speedY *= -1; // Turn at the top or bottom bound
                }
                break;
            // Works like 14, with turns at 30 px and 98 px and a horizontal speed of 1.5 px per
            // call.
            case 72:
                if (posY < 1677721) {
                    speedY = FIXED_ONE * 2;
                } else {
                    speedY = 0;
                }

                if (posX < 30 * FIXED_ONE) {
                    speedX = FIXED_ONE * 3/2;
                }

                if (posX > 98 * FIXED_ONE) {
                    speedX = -1 * FIXED_ONE * 3/2; // Move left if out of bounds
                }
                if (speedX == 0) {
                    speedX = FIXED_ONE * ((posX > 64 * FIXED_ONE) ? -1 : 1); // Reset horizontal direction
                }
                break;
            // Bounces in the box x 30..98, y 22..64 px, at 1 px per call horizontally and 0.5 px
            // vertically.
            case 73:
                if (speedX == 0) {
                    speedX = -1 * FIXED_ONE; // Set initial horizontal direction
                }
                
                if (speedY == 0) {
                    speedY = FIXED_ONE / 2; // Set initial vertical direction
                }

                if ((posX < 30 * FIXED_ONE && speedX < 0) || (posX > 98 * FIXED_ONE && speedX > 0)) {
                    speedX *= -1; // Turn at the left or right bound
                }

                if ((posY < 22 * FIXED_ONE && speedY < 0) || (posY > 64 * FIXED_ONE && speedY > 0)) {
                    speedY *= -1;
                }
                break;
            // Bounces in the box x 35..93, y 40..88 px.
            case 74:
                if (speedX == 0) {
                    speedX = -1 * FIXED_ONE; // Set initial horizontal direction
                }
                
                if (speedY == 0) {
                    speedY = FIXED_ONE; // Set initial vertical direction
                }
                
                // Halve the speed at tick 85, double it again at tick 5
                if (tick == 85) {
                    speedX /= 2;
                    speedY /= 2;
                }
                
                if (tick == 5) {
                    speedX *= 2;
                    speedY *= 2;
                }
                
                  if ((posX < 35 * FIXED_ONE && speedX < 0)
                        || (posX > 93 * FIXED_ONE && speedX > 0)) {
                    speedX *= -1; // Turn at the left or right bound
                }

                if ((posY < 40 * FIXED_ONE && speedY < 0)
                        || (posY > 88 * FIXED_ONE && speedY > 0)) {
                    speedY *= -1; // Turn at the top or bottom bound
                }
                break;
            // 2621440 and 2293760 are 40 px and 35 px, so this sprite bounces in the box x 40..88,
            // y 35..93 px.
            case 75:
                if (speedX == 0) {
                    speedX = -1 * FIXED_ONE; // Set initial horizontal direction
                }

                if (speedY == 0) {
                    speedY = FIXED_ONE; // Set initial vertical direction
                }

                if ((posX < 2621440 && speedX < 0)
                        || (posX > 88 * FIXED_ONE && speedX > 0)) {
                    speedX *= -1; // Turn at the left or right bound
                }

                if ((posY < 2293760 && speedY < 0)
                        || (posY > 93 * FIXED_ONE && speedY > 0)) {
                    speedY *= -1; // Turn at the top or bottom bound
                }
                break;
            // Descends to 30 px and patrols 30..98 px at 2 px per call until tick 80, when it
            // stops horizontally.
            case 76:
                if (posY < 30 * FIXED_ONE) {                        
                    speedY = FIXED_ONE * 2;
                } else {
                    speedY = 0;
                }

                if (posX < 30 * FIXED_ONE) {
                    speedX = FIXED_ONE * 2;
                }
                
                if (posX > 98 * FIXED_ONE) {
                    speedX = -1 * FIXED_ONE * 2; // Move left if out of bounds
                }

                if (speedX == 0) {
                    speedX = FIXED_ONE * ((posX > 64 * FIXED_ONE) ? -1 : 1); // Reset horizontal direction
                }
                
                // Stop, dive down, then rise back up
                if (tick >= 80){
                    speedX = 0;
                }
                
                // During ticks 91 to 109 it dives at 5 px per call down to 98 px. During ticks 110
                // to 120 the first block sets speedY to 0, because posY is past 30 px, so it
                // hovers. During ticks 121 to 149 it climbs at 2.5 px per call back to 30 px. The
                // whole sequence needs an animation longer than 120 ticks, since tick wraps at the
                // end.
                if (tick > 90 && tick < 110) {
                if (posY < 98 * FIXED_ONE) {                        
                    speedY = 5 * FIXED_ONE;
                } else {
                    speedY = 0;
                }
                }
                
                if (tick > 120 && tick < 150) {
                if (posY > 30 * FIXED_ONE) {
                     speedY = -5 * FIXED_ONE / 2;
                } else {
                    speedY = 0;
                }
                }
                break;
            // Descends to 30 px, then patrols x 44..84 px at 0.5 px per call.
            case 77: 
                if (speedX == 0) {
                    speedX = FIXED_ONE / 2; // Set initial horizontal direction
                }

                if (posY < 30 * FIXED_ONE) {                        
                    speedY = FIXED_ONE * 2;
                } else {
                    speedY = 0;
                }

                if ((posX < 44 * FIXED_ONE && speedX < 0)
                        || (posX > 84 * FIXED_ONE && speedX > 0)) {
                    speedX *= -1; // Turn at the left or right bound
                }
                break;
            // States not listed here keep their velocity unchanged.
            default:
                break;
        }
    }

    // === Logic ===
    boolean collidesWith(Sprite other) {
        // Compares box centres with strict less-than, so boxes that only touch do not collide.
        // Example: halfWidths 4 and 3 give a 7 px reach, so centres 7 px apart miss and centres 6
        // px apart hit if the vertical test also passes.
        return Math.abs(posX - other.posX) < (halfWidth + other.halfWidth) * FIXED_ONE
            && Math.abs(posY - other.posY) < (halfHeight + other.halfHeight) * FIXED_ONE;
    }

    // Clears the sprite's type, animation and velocity and marks it inactive
    void reset() {
        // Position, state, scoreValue and showLast are kept. frameDelay becomes 1, not 0, so a
        // later tick / frameDelay cannot divide by zero.
        this.kind = 0;
        this.hitPoints = 0;
        this.damage = 0;
        this.frameCount = 0;
        this.frameDelay = 1;
        this.pause = 0;
        this.tick = 0;
        this.speedX = 0;
        this.speedY = 0;
        this.frames = null;

        this.active = false;
    }
    
    // Remove sprite from screen when outside the screen bounds
    void resetIfOutside() {
        // The screen is taken as 0..128 px, and a sprite is dropped once its centre is more than
        // its half size past an edge. Example: with halfWidth 8 it is dropped at x below -8 px or
        // above 136 px.
        if (
            (this.posX < -this.halfWidth * FIXED_ONE || this.posY < -this.halfHeight * FIXED_ONE || 
            	this.posX > (128 + this.halfWidth) * FIXED_ONE 
            	|| this.posY > (128 + this.halfHeight) * FIXED_ONE)
                && this.kind != KIND_OFFSCREEN
        ) {
        	reset();
        }
        
        // KIND_OFFSCREEN sprites are still dropped at the left, right and bottom edges. If the
        // first branch already reset the sprite, kind is 0 and this branch cannot fire.
        if (
            ((this.posX < -this.halfWidth * FIXED_ONE ||  
            	this.posX > (128 + this.halfWidth) * FIXED_ONE 
            	|| this.posY > (128 + this.halfHeight) * FIXED_ONE)
                && this.kind == KIND_OFFSCREEN)
        ) {
        	reset();
        }
    }

    byte getFrameIndex() {
        // Gives the same index that drawAndAdvance uses, narrowed to a byte.
        return (byte) (tick / frameDelay);
    }
}
