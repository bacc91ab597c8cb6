package android.support.v4.app;

/**
 * Base of the app's fragments.
 */
public class PareAppFragment extends Fragment {
}
