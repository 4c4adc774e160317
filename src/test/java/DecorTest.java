import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DecorTest {

  @Test
  public void overlapIsTheSharedAreaAndZeroForBoxesThatOnlyTouch() {
    assertEquals(6, Decor.overlap(new int[] {0, 0, 4, 4}, new int[] {2, 1, 4, 4}));
    assertEquals(0, Decor.overlap(new int[] {0, 0, 4, 4}, new int[] {4, 0, 4, 4}));
    assertEquals(0, Decor.overlap(new int[] {0, 0, 4, 4}, new int[] {0, 9, 4, 4}));
  }
}
