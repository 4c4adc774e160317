import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * How the actions that the scenes wait on end by themselves.
 */
public class SpriteTest {

  static Sprite sprite(int scene, int type, int state) {
    PhysicsWorld world = new PhysicsWorld();
    world.scene = scene;
    Sprite sprite = new Sprite((short) type);
    sprite.attach(world);
    sprite.setState(state);
    sprite.state = (byte) state;
    return sprite;
  }

  static int framesUntil(Sprite sprite, int state) {
    int frames = 0;
    while (sprite.state != state && frames < 1000) {
      sprite.update();
      frames++;
    }
    return frames;
  }

  @Test
  public void aComboEndsInIdleAndClearsTriggered() {
    Sprite player = sprite(0, 0, 3);
    player.triggered = true;
    assertEquals(6, framesUntil(player, 1));
    assertFalse(player.triggered);
    player.update();
    assertEquals(1, player.state);
  }

  @Test
  public void theJumpLiftsTheBoxAndReturnsToTheLean() {
    Sprite player = sprite(1, 0, 3);
    player.x = 104;
    player.y = 184;
    int top = player.getBounds(0)[1];
    player.lastState = 3;
    player.setState(8);
    player.state = 8;
    assertEquals(top - 30, player.getBounds(0)[1]);
    Sprite strike = sprite(1, 1, 1);
    strike.x = 104;
    strike.y = 157;
    assertEquals(0, Decor.overlap(player.getBounds(0), strike.getBounds(0)));
    assertEquals(16, framesUntil(player, 3));
    assertTrue(Decor.overlap(player.getBounds(0), strike.getBounds(0)) > 0);
  }

  @Test
  public void theKnockDownRaisesResetFlagAndGoesInactive() {
    Sprite knock = sprite(1, 2, 1);
    assertEquals(12, framesUntil(knock, 0));
    assertTrue(knock.resetFlag);
    assertFalse(knock.active);
  }

  @Test
  public void loopingActionsNeverEnd() {
    Sprite life = sprite(0, 3, 2);
    assertEquals(1000, framesUntil(life, 0));
    assertFalse(life.resetFlag);
  }
}
