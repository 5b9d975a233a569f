package velriLin;

/**
 * The application main class which is run.
 */
public class IpacsServerMain {

    /**
     * main returns right after this; nothing else is started here.
     */
    public static void main(String[] args) {
        // The IpacsServer object handles everything.
        new IpacsServer();
    }
}
