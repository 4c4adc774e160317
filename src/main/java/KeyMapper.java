/**
 * Turns device key codes into the game's codes: 2, 8, 4 and 6 for up, down, left and right, 5 for
 * fire and the 5 key, 10 for the left soft key, 3 for the right soft key, and the number keys as
 * their character codes. Anything else is -1.
 */
public class KeyMapper {

  public static int translate(int code) {
    switch (code) {
      case -1: return 2;
      case -2: return 8;
      case -3: return 4;
      case -4: return 6;
      case -5:
      case 53: return 5;
      case -6: return 10;
      case -7: return 3;
    }
    if (code >= 48 && code <= 57) return code;
    return -1;
  }
}
