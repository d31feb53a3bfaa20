package app.listener;

/**
 * The activity that hosts the diary pages: moves from one diary screen (by its tag) to another.
 */
public interface DiaryHost {

	void navigateTo(String fromTag, String toTag, Object arg, boolean addToBackStack);
}
