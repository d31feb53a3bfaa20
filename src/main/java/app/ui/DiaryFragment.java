/*
 * Shows one day of a diary pager: a trend chart of glucose records with diary entries (exercise,
 * insulin, medication, diet) drawn on it, plus the date, unit and y-axis labels shown by the pager
 * host. The page's day is today minus (host page count minus dayPosition) days, and loadDiaryData
 * uses it to load entries, feed the chart and read back the chart's trend records for hit-testing.
 * A long press on the chart shows a vertical view line, dragging moves it, and lifting then
 * clicking opens a record detail or edit dialog for the point under it. After a save or delete,
 * pages dayPosition-1 through dayPosition+1 are reloaded and the main activity is refreshed.
 * onCreate must set planPagerHost before onCreateView and onStart, which both read from it.
 */
package app.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import app.medical.ChartScale;
import app.medical.DiaryType;
import app.medical.GlucoseDisplayUnit;
import app.medical.ShareData;
import app.util.DateUtils;
import app.util.GlucoseUtils;
import app.util.PreferencesUtils;
import app.util.UiUtils;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.DiaryXAixsView;
import com.cyrobex.tdlink.hm.view.NoFutureDatePickerDialog;
import com.cyrobex.tdlink.hm.view.TrendChartBottomXAixsView;
import com.cyrobex.tdlink.hm.view.TrendChartView2;
import com.cyrobex.tdlink.hm.view.TrendChartView2.DelayThreadListener;
import com.cyrobex.tdlink.hm.view.TrendChartView2.ViewLineState;
import com.cyrobex.tdlink.hm.widget.actionsheet.ShareButton2;
import com.cyrobex.tdlink.hm.widget.actionsheet.ShareButton2.ShareResultListener;

import app.listener.ActionListener;
import app.listener.DialogResultListener;
import app.listener.DiaryHost;
import app.listener.RecordDeletedListener;
import app.entity.RecordEntity;
import app.model.DiaryEntry;
import model.TrendRecord;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DiaryFragment extends BaseFragment {
	private DiaryHost screenListener;
	private NewPlanFragment newPlanDialog;
	public int dayPosition;
	private View rootView;
	private float lastTouchX;
	private List<TrendRecord> trendRecords;
	private List<DiaryEntry> diaries;
	
	private TextView durationText;
	public TrendChartView2 chartView;
    private TrendChartBottomXAixsView bottomXAxisView;
	private View viewLineView;
	private HorizontalScrollView scrollView;
	public DiaryXAixsView yAxisView;

	/**
	 * Public share callback; only an Email result does anything, saving the chart view as an image
	 * file and ignoring every other ShareData value.
	 */
	public ShareResultListener shareListener = new ShareResultListener(){

		@Override
		public void onResult(ShareButton2 button, ShareData data) {
			if (data == ShareData.Email) {
				UiUtils.saveViewAsImage(getActivity(), chartView,"DiaryScreenShot.png");
			}
		}

	};

	/**
	 * Fires when the chart's delay thread, started on ACTION_DOWN, elapses without being
	 * cancelled, so only a press held still becomes a long press. It acts only from the Normal
	 * state: it shows the line at the last touch x with no trend or diary index and animates it.
	 * If the finger is then near the line, it stops the parent from intercepting touches so the
	 * horizontal scroll view cannot take the drag, and it switches to Moving so move events drag
	 * the line.
	 */
	private DelayThreadListener chartDelayListener = new DelayThreadListener() {
		
		@Override
		public void onDelayElapsed() {
			if (chartView.getViewLineState() == ViewLineState.Normal) {
				chartView.setViewLineState(ViewLineState.Visible);
				chartView.setTouchPosition(lastTouchX, lastTouchX, -1, -1);
				chartView.startViewLineAnimation();
				if (DiaryFragment.this.chartView.getViewLineState() != ViewLineState.Normal
						&& DiaryFragment.this.chartView.isNearTouch(DiaryFragment.this.lastTouchX)) {
					DiaryFragment.this.viewLineView.getParent().requestDisallowInterceptTouchEvent(true);
					DiaryFragment.this.chartView.setViewLineState(ViewLineState.Moving);
				}
			}
		}

	};
    /**
     * Opens a date picker set to this page's day. For example, with 30 pages and dayPosition 28 it
     * shows two days ago. NoFutureDatePickerDialog is used for the picker, and the chosen date
     * goes to the host's selectDate with the other fields taken from the current time.
     */
    private View.OnClickListener datePickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Calendar day =  Calendar.getInstance();
        	day.add(Calendar.DAY_OF_MONTH,-(planPagerHost.getPageCount() - dayPosition ));
        	day.set(Calendar.SECOND,0);
        	DatePickerDialog dialog = new NoFutureDatePickerDialog(DiaryFragment.this.getActivity(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, monthOfYear);
					c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					planPagerHost.selectDate(c);
				}
			},day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
        }
    };
	
	/**
	 * Opens a blank NewPlanFragment (id -1) for a new entry. startMillis is this page's day at the
	 * current time of day with seconds zeroed, and it is kept so that, after a save, the new
	 * entry's day can be compared with it.
	 */
	public View.OnClickListener newPlanListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Calendar c = DiaryFragment.this.planPagerHost.today();
			c.add(Calendar.DAY_OF_MONTH, -(DiaryFragment.this.planPagerHost.getPageCount() - DiaryFragment.this.dayPosition));
			c.set(Calendar.SECOND, 0);
			final long startMillis = c.getTimeInMillis();
			DiaryFragment.this.newPlanDialog = NewPlanFragment.newInstance(-1);
			DiaryFragment.this.newPlanDialog.setCancelable(true);
			DiaryFragment.this.newPlanDialog.show(DiaryFragment.this.planPagerHost.getChildFragmentManager(), "FRAGMENT_NEW_PLAN2");
			NewPlanFragment.setDismissed(false);
			DiaryFragment.this.newPlanDialog.setPlanSaveListener(new DialogResultListener(){

				@Override
				public void onResult(Dialog dialog, boolean save, DiaryEntry diary) {
					// The field is cleared after dismissal so the delayed dismiss in onStop finds
					// nothing to close.
					if (dialog != null) {
						DiaryFragment.this.newPlanDialog.dismiss();
						DiaryFragment.this.newPlanDialog = null;
					}
					
					if(save){
						ViewPager pager = DiaryFragment.this.planPagerHost.getViewPager();

						// The reload range is this page and its neighbours, clamped to the
						// adapter: dayPosition 0 with 5 pages gives 0..1, and dayPosition 4 gives
						// 3..4.
						int startIndex = DiaryFragment.this.dayPosition > 0 ? DiaryFragment.this.dayPosition - 1 : 0;
						int endIndex = DiaryFragment.this.dayPosition + 1 < pager.getAdapter().getCount() ? DiaryFragment.this.dayPosition + 1 : pager.getAdapter().getCount() - 1;
						for(int i = startIndex; i <= endIndex; i++){
								// The class check skips any adapter page that is not a diary page
								// before reloading it.
								if (pager.getAdapter().instantiateItem(pager,i).getClass() == DiaryFragment.class) {
									(( DiaryFragment )pager.getAdapter().instantiateItem(pager,i)).loadDiaryData();
								}
							
						}
				        Calendar newDate = Calendar.getInstance();
						newDate.setTimeInMillis(startMillis);
				        Calendar diaryTime = Calendar.getInstance();
				        diaryTime.setTimeInMillis(diary.getTimeMillis());
				        // Days are compared at day granularity: if the entry falls on this page's
				        // day, the line is only reset to Normal at position 0 with no indices.
				        // Otherwise the pager moves to the entry's day.
				        if (DateUtils.startOfDayMillis(newDate.getTime()).equals(DateUtils.startOfDayMillis(diaryTime.getTime()))) {
				        	DiaryFragment.this.chartView.setViewLineState(ViewLineState.Visible);
				        	DiaryFragment.this.chartView.setTouchPosition(0, 0, -1, -1);
				        	DiaryFragment.this.chartView.setViewLineState(ViewLineState.Normal);
						} else {
							DiaryFragment.this.planPagerHost.selectDate(diaryTime);
							int page = DiaryFragment.this.planPagerHost.ensurePages(diaryTime);
				        	DiaryFragment fragment = ((DiaryFragment)pager.getAdapter().instantiateItem(pager,page));
				        	pager.setCurrentItem(page+1, true);
				        	if (page > endIndex && page < startIndex) {
				        		fragment.loadDiaryData();
							}
						}
					}
				
				}
				
			});
		}
	};
	
	/**
	 * Asks the host activity to switch from the diary pager to the current-plan screen; the last
	 * argument is passed as false.
	 */
	public View.OnClickListener currentPlanListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DiaryFragment.this.screenListener.navigateTo("FRAGMENT_DIARY_PAGER", "FRAGMENT_CURRENT_PLAN2", null, false);
		}
	};
	
	/**
	 * Shows the diary help image under the tag that onStop dismisses.
	 */
	public View.OnClickListener helpListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			HelpImageDialogFragment dialog = HelpImageDialogFragment.newInstance(R.layout.help_diary);
			dialog.show(DiaryFragment.this.planPagerHost.getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
		}
	};

	/**
	 * Shared by the scroll view and the view-line overlay, so v tells which of them got the event.
	 * Returning false leaves the event to the view's own handling, such as scrolling or the click
	 * on the overlay.
	 */
	private View.OnTouchListener chartTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            {
	        		// Marks where the press began; move events measure against this until the line
	        		// is being dragged.
	        		DiaryFragment.this.lastTouchX = event.getX();
	            	if(!DiaryFragment.this.chartView.isDelayRunning())
	            		DiaryFragment.this.chartView.startDelayThread();
	            	break;
	            }
	            case MotionEvent.ACTION_MOVE:
	            {

	        		// A move of more than 10 px while the long-press timer is pending counts as a
	        		// scroll: the timer is cancelled and the event is left to the view.
	        		if ((Math.abs(DiaryFragment.this.lastTouchX - event.getX()) > 10))  {
	        	        if (DiaryFragment.this.chartView.isDelayRunning()) {
	        	        	DiaryFragment.this.chartView.stopDelayThread();
	        	        	return false;
						} 
					}
	        		// A move seen by the scroll view itself hides any visible line and clears its
	        		// position.
	        		if (v.getId() == DiaryFragment.this.scrollView.getId()) {
	        			if (DiaryFragment.this.chartView.getViewLineState() != ViewLineState.Normal) {
	        				DiaryFragment.this.chartView.setViewLineState(ViewLineState.Normal);
	        				DiaryFragment.this.chartView.setTouchPosition(0, 0, -1, -1);
	        				DiaryFragment.this.chartView.invalidate();
						}
					}
	        		if (DiaryFragment.this.chartView.getViewLineState() == ViewLineState.Moving) {
	        			int trendIndex = DiaryFragment.this.findTrendIndexAt(event.getX());
	        			int diaryIndex = DiaryFragment.this.findDiaryIndexAt(event.getX());
	        			
	        			// a trend point takes precedence over a diary entry at the same position
	        			if (trendIndex != -1 && diaryIndex != -1) {
	        				diaryIndex = -1;
						}
	        			DiaryFragment.this.chartView.setTouchPosition(event.getX(), DiaryFragment.this.lastTouchX, trendIndex, diaryIndex);
	        			
	        			if (event.getX() > DiaryFragment.this.lastTouchX) {
	        				int margin = 100;
	        				// Dragging right within 100 px of the scroll view's right edge scrolls
	        				// by the finger's step since the last move event; for example, x going
	        				// from 500 to 512 scrolls 12 px right.
	        				if (event.getRawX() > DiaryFragment.this.scrollView.getRight() - margin) {
	        					DiaryFragment.this.scrollView.smoothScrollBy((int)Math.abs(event.getX() - DiaryFragment.this.lastTouchX), 0);
	        				}
	        			} else {
	        				int margin = 100;
	        				if (event.getRawX() < margin) {
	        					DiaryFragment.this.scrollView.smoothScrollBy(-(int)Math.abs(event.getX() - DiaryFragment.this.lastTouchX), 0);
	        				}
						}
					} else {
						// Outside a drag, once the finger is more than 20 px from the last
						// recorded x and no line is shown, the parent may intercept again so the
						// page can swipe.
						if (Math.abs (DiaryFragment.this.lastTouchX - event.getX()) > 20 && DiaryFragment.this.chartView.getViewLineState() == ViewLineState.Normal ) {
							v.getParent().requestDisallowInterceptTouchEvent(false);
						}
						return false;

					}
	        		// Updated only while dragging, so each auto-scroll step is the distance
	        		// covered since the previous move event.
	        		DiaryFragment.this.lastTouchX = event.getX();
	        		break;
	            }
	            case MotionEvent.ACTION_UP:
	            {
	        		// Lifting the finger before the delay elapses cancels the long press.
	        		if (DiaryFragment.this.chartView.isDelayRunning()) {
	        			DiaryFragment.this.chartView.stopDelayThread();
					}
	        		if (DiaryFragment.this.chartView.getViewLineState() == ViewLineState.Normal) {
						return false;
					}
	        		v.getParent().requestDisallowInterceptTouchEvent(false);
	        		// MouseUp is the state recordClickListener checks for; false is returned so
	        		// the overlay's click still fires. lastTouchX keeps the lift position for that
	        		// click's hit test.
	        		DiaryFragment.this.chartView.setViewLineState(ViewLineState.MouseUp);
	        		DiaryFragment.this.chartView.setTouchPosition(0, 0, -1, -1);
	        		DiaryFragment.this.chartView.invalidate();
	        		DiaryFragment.this.lastTouchX = event.getX();
					return false;
				}
	            default:break;
	        }			
			return false;
		}
	};

	/**
	 * Acts only right after a drag has ended in MouseUp, and resets the line to Normal. A trend
	 * point at the lift position opens its medical record, otherwise a diary entry there opens its
	 * editor, and with neither nothing opens.
	 */
	private View.OnClickListener recordClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
        	if (DiaryFragment.this.chartView.getViewLineState() != ViewLineState.MouseUp) {
				return;
			}
        	DiaryFragment.this.chartView.setViewLineState(ViewLineState.Normal);
        	int trendIndex = DiaryFragment.this.findTrendIndexAt(DiaryFragment.this.lastTouchX);
			if (trendIndex != -1) {
				TrendRecord trendRecord = DiaryFragment.this.trendRecords.get(trendIndex);
				DiaryFragment.this.showMedicalRecord(trendRecord.getRecord().getId());
			} else {
				int diaryIndex = DiaryFragment.this.findDiaryIndexAt(DiaryFragment.this.lastTouchX);
				if (diaryIndex != -1) {
					DiaryEntry diary = DiaryFragment.this.diaries.get(diaryIndex);
					DiaryFragment.this.editDiary(diary);
				}
			}
		}
	};

	/**
	 * Chart x positions are moved into the touch view's coordinates by subtracting the overlay's
	 * left edge. The first record within the point radius wins: with radius 8, record x 208 and
	 * left 100, touches from 100 to 116 match. Returns -1 when none match.
	 */
	private int findTrendIndexAt(float x){
		int findIndex = -1;
		float radius = this.chartView.getTrendPointRadius();
		for(TrendRecord record : this.trendRecords){
			float xx = record.getX() - viewLineView.getLeft();
			if(x >= xx - radius && x <= xx + radius ){
				findIndex = this.trendRecords.indexOf(record);
				break;
			}
		}
		
		return findIndex;
	}
	
	/**
	 * Insulin entries match within half the diary paint's stroke width; other types match within a
	 * quarter of the diary image width, so a 40 px image matches ±10 px. The first match in list
	 * order wins, and -1 means none.
	 */
	private int findDiaryIndexAt(float x){
		int findIndex = -1;
		for ( DiaryEntry diary : this.diaries ) {
			float xx = diary.getX() - this.viewLineView.getLeft();
			if (diary.getType() == DiaryType.Insulin.getCode()) {
				if ( x >= xx - this.chartView.getDiaryPaint().getStrokeWidth() / 2.0f && x <= xx + this.chartView.getDiaryPaint().getStrokeWidth() / 2.0f ) {
					findIndex = this.diaries.indexOf(diary);
					break;
				}
					
			}else{
				float width = this.bottomXAxisView.getDiaryImageWidth();
				if ( x >= xx - width / 4.0f && x <= xx + width / 4.0f ) {
					findIndex = this.diaries.indexOf(diary);
					break;
				}
			}
		}
		return findIndex;
	}
	
	/**
	 * Looks up the chart, axes, scroll view, overlay and date label in the inflated page layout.
	 */
	private void bindViews(View rootView) {
		this.durationText = (TextView)rootView.findViewById(R.id.tv_duration);
		this.chartView = (TrendChartView2)rootView.findViewById(R.id.chart_view);
	    this.bottomXAxisView = (TrendChartBottomXAixsView)rootView.findViewById(R.id.trend_chart_bottom_x_axix_view);
		this.viewLineView = rootView.findViewById(R.id.view_line_view);
		this.scrollView = (HorizontalScrollView)rootView.findViewById(R.id.trend_chart_horizontal_scorll_view);
		this.yAxisView = (DiaryXAixsView)rootView.findViewById(R.id.trend_chart_y_axix_view);
	}

	/**
	 * Gives the id of the trend record after currentId in chart order, or -1 if currentId is last,
	 * not found, or no records have been loaded yet.
	 */
	private int nextRecordId(int currentId){
		if (this.trendRecords != null) {
			for (int i = 0; i < this.trendRecords.size(); i++) {
				if ( currentId == this.trendRecords.get(i).getRecord().getId()) {
					if (i < this.trendRecords.size() - 1) {
						return this.trendRecords.get(i + 1).getRecord().getId();
					} else {
						return -1;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * The position is stored in the arguments, and onStart reads it into dayPosition.
	 */
	public static DiaryFragment newInstance(int count,DiaryPagerFragment diary) {
		DiaryFragment fragment = new DiaryFragment();
	    Bundle bundle = new Bundle();
	    bundle.putInt("DIARY_POSITION", count);
	    fragment.setArguments(bundle);
	    fragment.planPagerHost = diary;
		return fragment;
	}
	
	/**
	 * The pager fragment that owns this page; it supplies today's date, the page count, the
	 * ViewPager, the shared y-axis and unit views, and the fragment manager for dialogs.
	 */
	private DiaryPagerFragment planPagerHost;

	/**
	 * Reloads this page and its neighbours, using the same clamped range as the save handlers,
	 * then redraws the chart.
	 */
	private void refreshAdjacentPages(RecordEntity entity) {
		ViewPager pager = planPagerHost.getViewPager();
		int startIndex = DiaryFragment.this.dayPosition > 0 ? DiaryFragment.this.dayPosition - 1 : 0;
		int endIndex = DiaryFragment.this.dayPosition + 1 < pager.getAdapter().getCount() ? DiaryFragment.this.dayPosition + 1 : pager.getAdapter().getCount() - 1;
		for(int i = startIndex; i <= endIndex; i++) {

			if (pager.getAdapter().instantiateItem(pager,i).getClass() == DiaryFragment.class) {
				((DiaryFragment) pager.getAdapter().instantiateItem(pager,i)).loadDiaryData();
			}
		}
		chartView.refresh();
	}

	private void loadDiaryData() {
		// The preference value is read through toString, so Boolean.valueOf gives true only for
		// the text "true" in any letter case.
		Object preference = PreferencesUtils.getPreference(getActivity(), "DEMO_MODE", false);
		boolean useDemoMode = Boolean.valueOf(preference.toString());
		
		Locale locale = getResources().getConfiguration().locale;
		dataStore.setDemoMode(useDemoMode);

		// Same day arithmetic as the date picker, but based on the host's today().
		Calendar dateBegin = planPagerHost.today();
		dateBegin.add(Calendar.DAY_OF_MONTH, -(planPagerHost.getPageCount()-dayPosition));
		dateBegin.set(Calendar.SECOND, 0);
		String dateBeginString = DateUtils.formatDateTime(getActivity(), locale, dateBegin.getTime(), false, false);
		
		// Shows the mg/dL label when that unit is set and the mmol/L label otherwise.
		int unint = GlucoseUtils.getGlucoseUnit(getActivity()).equals(GlucoseDisplayUnit.mgdL) ? R.string.mg_dl : R.string.mmol_l; 
		planPagerHost.unitView.setText(unint);
		this.durationText.setText(dateBeginString);
		
		// The chart must get the diaries before getRecords is read, because hit-testing uses the
		// records and x positions the chart holds afterwards.
		diaries = dataStore.loadEntries(dateBegin.getTime(),useDemoMode);
		chartView.setScaleDay(dateBegin.getTime());
		chartView.setScaleDay(ChartScale.Seven);
		chartView.setDiarys(diaries);

		trendRecords = chartView.getRecords();

		// The host's y-axis is shared by all pages, so the page loaded last sets its labels.
		planPagerHost.yAxisView.setYLabels(this.chartView.getYLabels());
	}

	private void bindListeners() {
		// Both the overlay and the scroll view get the same touch listener; only the overlay gets
		// the click listener that opens dialogs.
		this.durationText.setOnClickListener(this.datePickListener);
		this.scrollView.setOnTouchListener(this.chartTouchListener);
		this.viewLineView.setOnTouchListener(this.chartTouchListener);
		this.viewLineView.setOnClickListener(this.recordClickListener);
		this.chartView.setOnDelayThreadListener(this.chartDelayListener);
	}

	private void onViewsReady() {
	}
	
	/**
	 * Skipped when no host is known; dayPosition defaults to 1 when there are no arguments.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(planPagerHost != null){
			this.dayPosition = getArguments() != null ? getArguments().getInt("DIARY_POSITION") : 1;
			this.loadDiaryData();
			this.onViewsReady();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(planPagerHost != null){
			// Stopping the delay thread keeps a long press from firing after the page is stopped.
			UiUtils.dismissDialogFragment( this.planPagerHost.getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
			if(this.chartView.isDelayRunning()){
				this.chartView.stopDelayThread();
			}
		}
			
		// The new-plan dialog is closed 500 ms later; the check is repeated inside the Runnable
		// because the save callback may have cleared the field in the meantime.
		if (this.newPlanDialog != null && this.newPlanDialog.getDialog() != null){
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				public void run (){
					if (DiaryFragment.this.newPlanDialog != null && DiaryFragment.this.newPlanDialog.getDialog() != null) {
						DiaryFragment.this.newPlanDialog.getDialog().dismiss();
					}
				}
			},500);
		}
	}

	//日记条目后处理高亮
	public void highlightDiaryAt(long diaryTimeMillis){
		// Matches the exact timestamp; the first match moves the line to that entry with its diary
		// index and no trend index, and no match leaves the chart unchanged.
		for (int i = 0; i < this.diaries.size(); i++ ) {
			DiaryEntry diary = this.diaries.get(i);
			if(diary.getTimeMillis()==diaryTimeMillis ){
				this.chartView.setTouchPosition(diary.getX(), diary.getX(),-1, i);
				break;
			}
		}
	}
	
	/**
	 * The host activity must implement DiaryHost; otherwise attaching fails with a message naming
	 * the interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try { 

			screenListener = (DiaryHost) activity;
        } catch (ClassCastException e) { 

        	throw new ClassCastException(activity.toString() + " must implement " + DiaryHost.class.getName()); 
		}
	}
	
	/**
	 * Picks the editor layout from the entry's type code: 1 exercise, 2 insulin, 3 medication, and
	 * any other code diet. The old timestamp is kept so that, after a save, a change of day can be
	 * detected.
	 */
	protected void editDiary(DiaryEntry event) {
		long oldDateTime = event.getTimeMillis();
		int typeCode = event.getType();
		int myResource;
		switch (typeCode) {
		case 1:
			myResource = R.layout.edit_plan_exercise;
			break;
		case 2:
			myResource = R.layout.edit_plan_insulin;
			break;
		case 3:
			myResource = R.layout.edit_plan_medication;
			break;
		default:
			myResource = R.layout.edit_plan_diet;
			break;
		}
		EditPlanFragment planDialog = EditPlanFragment.newInstance(event.getId(),myResource);
        planDialog.show(planPagerHost.getChildFragmentManager(), "FRAGMENT_EDIT_PLAN");
        
        planDialog.setSaveListener(new DialogResultListener() {
			
			@Override
			public void onResult(Dialog dialog, boolean save, DiaryEntry diary) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if(save){
					ViewPager pager = DiaryFragment.this.planPagerHost.getViewPager();
					int startIndex = DiaryFragment.this.dayPosition > 0 ? DiaryFragment.this.dayPosition - 1 : 0;
					int endIndex = DiaryFragment.this.dayPosition + 1 < pager.getAdapter().getCount() ? DiaryFragment.this.dayPosition + 1 : pager.getAdapter().getCount() - 1;
					for(int i = startIndex; i <= endIndex; i++){

						if (pager.getAdapter().instantiateItem(pager,i).getClass() == DiaryFragment.class) {
							((DiaryFragment) pager.getAdapter().instantiateItem(pager,i)).loadDiaryData();
						}
						
					}
					// On the same day the edited entry is highlighted here; otherwise the pager is
					// moved to its day and the entry is highlighted on that page.
					if (diary != null ) {
				        Calendar newDate = Calendar.getInstance();
						newDate.setTimeInMillis(oldDateTime);
				        Calendar diaryTime = Calendar.getInstance();
				        diaryTime.setTimeInMillis(diary.getTimeMillis());
				        if (DateUtils.startOfDayMillis(newDate.getTime()).equals(DateUtils.startOfDayMillis(diaryTime.getTime()))){
				        	DiaryFragment.this.highlightDiaryAt(diaryTime.getTimeInMillis());
				        }else{
							DiaryFragment.this.planPagerHost.selectDate(diaryTime);
							int page = DiaryFragment.this.planPagerHost.ensurePages(diaryTime);
				        	DiaryFragment fragment = ((DiaryFragment)pager.getAdapter().instantiateItem(pager,page));
				        	// Moves to page+1 only while page+1 is at most count-2; with 10 pages,
				        	// that is for pages up to 7.
				        	int count = pager.getAdapter().getCount() - 2;
				        	if(count >= page + 1)
								pager.setCurrentItem(page+1, true);
				        	if (page > endIndex && page < startIndex) {
				        		fragment.loadDiaryData();
							}
				        	fragment.highlightDiaryAt(diaryTime.getTimeInMillis());
				        }
					}
					// The main activity's data screen is refreshed 200 ms later, and only if this
					// fragment still has an activity.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable(){
						public void run (){
								MainActivity ac = (MainActivity)getActivity();
								if (ac != null)
									ac.refreshDataFragment();
						}
					},200);
				}
			}
		});
	}

	/**
	 * Kept so the delete callback can dismiss the detail dialog it belongs to.
	 */
	private DialogFragment medicalRecordDialog = null;
	/**
	 * Opens the detail dialog for a trend record, passing the next record's id. Its action
	 * callback does nothing. On deletion it closes the dialog, reloads the neighbouring pages, and
	 * after 200 ms refreshes the main activity if one is still attached.
	 */
	protected void showMedicalRecord(int recordId) {
        int nextId = this.nextRecordId(recordId);
		medicalRecordDialog = BgRecordDetailDialog.newInstance(recordId, new ActionListener() {

			@Override
			public void onAction() {
			}
		}, new RecordDeletedListener(){

			@Override
			public void onRecordDeleted(final RecordEntity record) {
				if (DiaryFragment.this.medicalRecordDialog != null ) {
					DiaryFragment.this.medicalRecordDialog.dismiss();
					DiaryFragment.this.medicalRecordDialog =null;
				}
				DiaryFragment.this.refreshAdjacentPages(record);
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					public void run (){
							MainActivity ac = (MainActivity)getActivity();
							if (ac != null)
								ac.refreshDataFragment();
					}
				},200);
			}
		},nextId,false);
        medicalRecordDialog.show(planPagerHost.getChildFragmentManager(), "FRAGMENT_MEDICAL_RECORD_DIALOG");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a page the system recreates comes back without the host newInstance gave it
		planPagerHost = (DiaryPagerFragment) getParentFragment();
	}

	/**
	 * Runs after onCreate has set planPagerHost, whose y-axis view it uses. The chart is given the
	 * page's bottom axis and then the host's shared y-axis view, the same one loadDiaryData fills
	 * with the chart's labels.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.diary2, container, false);
		this.bindViews(rootView);
		this.rootView = rootView;
		this.bindListeners();
		
	    chartView.setTrendChartBottomView(this.bottomXAxisView);
	    chartView.setTrendChartYAxisView(this.yAxisView);
	    chartView.setTrendChartYAxisView(planPagerHost.yAxisView);
		return rootView;
	}



}
