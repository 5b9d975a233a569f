package brimeNex;

/**
 * <p>Entry point of the client emulator.</p>
 * 
 *
 */
public class IpacsClientMain
{
  public static void main(String[] args)
  {
    // The constructor builds and shows the window. No reference is kept here; the GUI holds the
    // client through setClient().
    new IpacsClient();
  }
}
