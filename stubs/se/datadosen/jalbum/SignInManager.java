// Stand-in of the host program's API: the sign-in service. There is none here, so no one is
// ever signed in.
package se.datadosen.jalbum;

public class SignInManager {

    private static final SignInManager instance = new SignInManager();

    public static SignInManager getInstance() {
        return instance;
    }

    public boolean isSignedIn() {
        return false;
    }
}
