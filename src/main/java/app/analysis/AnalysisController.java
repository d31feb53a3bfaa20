package app.analysis;

import android.app.Activity;
import android.widget.LinearLayout;

import app.controller.DefaultPageController;

/**
 * Page indicator of the blood-glucose analysis pager.
 */
public class AnalysisController extends DefaultPageController {

	public AnalysisController(LinearLayout rootLayout, Activity activity) {
		super(rootLayout, activity);
	}
}
