/*
 * Covers drops and pickups. A cruiser whose pause field holds a pickup type drops that pickup when
 * shot down. Pickups placed on the player add 5 hit points up to a cap of 10, set the speed factor
 * to 4, and raise or replace the weapon.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PickupTest {
    static void pickUp(int type) throws Exception {
        Sprite pickup = Phone.placeOnPlayer(type);
        Phone.waitFor("the pickup to be taken", () -> pickup.kind == 0);
    }

    @Test
    public void dropsAppearAndPickupsRestoreHitPointsSpeedAndWeapons() throws Exception {
        SolarGame game = Phone.startAtMenu();
        Phone.newGame();

        Sprite carrier = Phone.placeOnPlayer(SolarGame.TYPE_ENEMY_CRUISER);
        // Moving it 40 * fixedOne above the player keeps it off the player, and with 1 hit point
        // it falls to one shot.
        carrier.posY -= 40 * SolarGame.fixedOne;
        carrier.pause = SolarGame.TYPE_PICKUP_HEALTH;
        carrier.hitPoints = 1;
        Phone.waitFor("the shot-down enemy to drop hit points", () -> Phone.count(7, SolarGame.TYPE_PICKUP_HEALTH) > 0);

        game.player.hitPoints = 3;
        pickUp(SolarGame.TYPE_PICKUP_HEALTH);
        assertEquals(8, game.player.hitPoints);
        pickUp(SolarGame.TYPE_PICKUP_HEALTH);
        assertEquals("at most 10", 10, game.player.hitPoints);

        pickUp(SolarGame.TYPE_PICKUP_SPEED);
        assertEquals(4, game.speedFactor);

        assertEquals(SolarGame.TYPE_WEAPON_SHOT, game.weaponType);
        pickUp(SolarGame.TYPE_WEAPON_SHOT);
        assertEquals("the same weapon rises", 2, game.weaponLevel);
        pickUp(SolarGame.TYPE_WEAPON_SPREAD);
        assertEquals("another weapon replaces it", SolarGame.TYPE_WEAPON_SPREAD, game.weaponType);
        assertEquals(1, game.weaponLevel);
    }
}
