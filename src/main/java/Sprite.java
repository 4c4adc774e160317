import javax.microedition.lcdui.Graphics;

/**
 * An animated actor of a scene. The scene keeps its own logical state in state; setState starts
 * an animation, which PhysicsWorld's table describes. When an animation that does not loop ends,
 * the sprite clears triggered, raises resetFlag and moves on to the action that follows, which
 * becomes its state.
 */
public class Sprite {

  public short type;
  public PhysicsWorld world;
  public byte state;
  public byte lastState;
  public byte spriteIndex;
  public boolean active;
  public boolean triggered;
  public boolean resetFlag;
  public int baseX;
  public int baseY;
  public int x;
  public int y;
  public int action;
  public int frame;
  public int ticks;

  public Sprite(short type) {
    this.type = type;
  }

  public void attach(PhysicsWorld world) {
    this.world = world;
  }

  public void setState(int action) {
    this.action = action;
    frame = 0;
    ticks = 0;
    active = true;
  }

  public void update() {
    if (!active) return;
    int[] anim = PhysicsWorld.actions[world.actionRow(type, action)];
    if (++ticks < anim[4]) return;
    ticks = 0;
    if (++frame < anim[3]) return;
    if (anim[5] == -1) {
      frame = 0;
      return;
    }
    triggered = false;
    resetFlag = true;
    int next = (anim[5] == -2) ? lastState : anim[5];
    state = (byte) next;
    setState(next);
    if (next == 0) active = false;
  }

  public void paint(Graphics g, int x, int y) {
    if (!active) return;
    int[] box = boxAt(x, y);
    g.setClip(box[0], box[1], box[2], box[3]);
    g.drawImage(world.sheets[type], box[0] - frame * box[2], box[1] - world.sheetRow(type, action) * box[3], 0);
  }

  /**
   * Box i of the current frame as {x, y, width, height}; each frame has one box, its cell.
   */
  public int[] getBounds(int i) {
    return boxAt(x, y);
  }

  private int[] boxAt(int x, int y) {
    int[] cell = world.typeOf(type);
    int lift = PhysicsWorld.actions[world.actionRow(type, action)][6];
    return new int[] {x + cell[4], y + cell[5] - lift, cell[2], cell[3]};
  }
}
