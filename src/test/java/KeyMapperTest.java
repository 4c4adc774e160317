/*
 * Checks KeyMapper.translate against a table of device key codes and the game codes each must
 * give, and that codes outside the table give -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyMapperTest {

  @Test
  public void emulatorKeysBecomeTheGameCodes() {
    // Each pair is a device code, then its expected game code; both -5 and 53 give 5.
    int[][] pairs = {{-1, 2}, {-2, 8}, {-3, 4}, {-4, 6}, {-5, 5}, {53, 5}, {-6, 10}, {-7, 3},
        {50, 50}, {52, 52}, {54, 54}, {56, 56}, {48, 48}, {57, 57}};
    for (int[] pair : pairs) {
      assertEquals("device code " + pair[0], pair[1], KeyMapper.translate(pair[0]));
    }
  }

  @Test
  public void otherKeysAreIgnored() {
    assertEquals(-1, KeyMapper.translate(42));
    assertEquals(-1, KeyMapper.translate(35));
    assertEquals(-1, KeyMapper.translate(-8));
  }
}
