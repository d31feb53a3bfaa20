/*
 * Shows an expandable list of FAQ questions grouped by category, with a search box that filters
 * it. onStart either shows an alert or calls loadContent, which either starts a CacheSaveTask
 * download of the index text or reads a stored local copy. Either path ends in showContent, which
 * parses "key_title" lines into per-category title and URL arrays and installs a ContentAdapter.
 * The search watcher writes match flags into the adapter's own maps and expands or collapses
 * groups to suit. The child click listener opens the URL stored at the same position as the
 * clicked title. faqType comes from the fragment tag in onCreate and must be set before onStart,
 * updateTitle or showContent run.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.content.update.ContentUpdater;
import app.content.update.DownloadTask;
import com.cyrobex.tdlink.hm.R;
import org.apache.http.util.ByteArrayBuffer;

public class FaqFragment extends FaqContentFragment {
    /**
     * Stays null until showContent parses a file without error, so the search watcher returns
     * early until then.
     */
    private ContentAdapter contentAdapter;
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {
            FaqFragment fragment = FaqFragment.this;
            // useFallback is recomputed on every click, so the alert can appear even if onStart
            // loaded content.
            fragment.useFallback = fragment.needsFallback();
            if (FaqFragment.this.useFallback && !ContentUpdater.isAnimationReady()) {
                FaqFragment.this.showAlertDialog();

            } else {
                // Group and child positions map through the categories array to the URL arrays;
                // showContent fills titles and URLs in the same order, so childPosition indexes
                // both.
                String[] categories = contentAdapter.getCategories();
                String category = categories[groupPosition];
                String[] urls = contentAdapter.getChildUrls().get(category);
                String url = urls[childPosition];
                boolean isFile = ContentUpdater.isAnimationReady();

                if (isFile && !url.startsWith("file:///") && !url.startsWith("http://")) {
                    url = "file:///" + url;
                }
                FaqFragment.this.loadFaqContent(url);
            }
            return true;
        }
    };
    /**
     * Taken from the fragment tag in onCreate; every type check compares it with
     * "FRAGMENT_FAQ_DIABETES_101".
     */
    private String faqType;
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (contentAdapter == null) {
                return;
            }

            String filter;
            if (s == null) {
                filter = "";
            } else {
                // The filter and each title are lowercased with the same locale field, so matching
                // ignores case.
                filter = s.toString().toLowerCase(locale);
            }

            // An empty filter or a lone newline takes the reset branch and does not filter.
            if (!filter.equals("") && !filter.equals("\n")) {
                //get child titles for filter
                Map<String, String[]> childTitles = contentAdapter.getChildTitles();
                Map<String, Boolean[]> childMatches = contentAdapter.getChildMatches();
                Map<String, Boolean> groupMatches = contentAdapter.getGroupMatches();

                // The getters return the adapter's own maps, so these edits change adapter state
                // directly; the setters at the end pass back the same objects.
                groupMatches.clear();
                //iterate through all categories
                for (String cKey : childTitles.keySet()) {
                    //all childs
                    String[] childs = childTitles.get(cKey);
                    int notMatchCount = 0;
                    //find all questions matching filter
                    for (int i = 0; i < childs.length; i++) {
                        String q = childs[i];
                        q = q.toLowerCase(locale);

                        // Plain substring test, for example the filter "insulin" matches the title
                        // "What is Insulin?" once both are lowercased.
                        if (q.indexOf(filter) != -1) {
                            childMatches.get(cKey)[i] = true;
                        } else {
                            childMatches.get(cKey)[i] = false;
                            notMatchCount += 1;
                        }
                    }

                    // A group matches when at least one child matched; a category with zero
                    // questions gives notMatchCount 0 equal to length 0 and is marked as not
                    // matching.
                    if (notMatchCount == childs.length) {
                        groupMatches.put(cKey, false);
                    } else {
                        groupMatches.put(cKey, true);
                    }
                }

                //expand matched groups, colapse not matched groups
                for (String cKey : groupMatches.keySet()) {
                    int index = 0;

                    // Linear search for the group index, because group positions follow the order
                    // of the categories array rather than map order.
                    for (String cat : contentAdapter.getCategories()) {
                        if (cKey.equals(cat)) {
                            boolean value = groupMatches.get(cKey);

                            // Exceptions from expanding or collapsing are swallowed, and the loop
                            // stops once the category is found either way.
                            try {
                                if (value) {
                                    contentList.expandGroup(index);
                                } else {
                                    contentList.collapseGroup(index);
                                }
                                break;
                            } catch (Exception ig) {
                                break;
                            }
                        }

                        index += 1;
                    }
                }

                contentAdapter.setChildMatches(childMatches);
                contentAdapter.setGroupMatches(groupMatches);
            } else {
                //collapse all groups
                int size = contentAdapter.getGroupCount();

                for (int i = 0; i < size; i += 1) {
                    try {
                        contentList.collapseGroup(i);
                    } catch (Exception ig) {

                    }
                }

                // After collapsing, every child and group is flagged visible again.
                contentAdapter.resetState();
            }

            // Makes the list rebind rows so getChildView applies the new match flags.
            contentAdapter.notifyDataSetChanged();
        }

    };

    public FaqFragment() {

    }

    /**
     * faqType is read from the tag, so the instance must be added with a tag naming the FAQ type.
     */
    public static FaqFragment newInstance() {
        FaqFragment frag = new FaqFragment();
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateTitle();

        // Uses the current useFallback without recomputing it, unlike the click listener.
        if (useFallback && !ContentUpdater.isAnimationReady()) {
            FaqFragment.this.showAlertDialog();
        } else {
            this.loadContent();
        }
    }

    private void loadContent() {
        try {
            this.language = this.languageCode(this.locale);

            // Czech locale uses the "cz" content folder
            String country = Locale.getDefault().getCountry();
            // Czech with country CZ is mapped to "cz" before the URLs are built.
            if (language.equals("cs") && country.equals("CZ"))
                language = "cz";

            String remoteFolder = "";
            String defaultFolder = "";
            // Only the diabetes type sets folder names; for other types both stay empty.
            boolean diabetes = this.faqType.equals("FRAGMENT_FAQ_DIABETES_101");
            if (diabetes) {
                remoteFolder = String.format("knowledge_%1$s", this.language);
                defaultFolder = String.format("knowledge_%1$s", Locale.US.getLanguage());
            }

            // Index 0 is in the current language and index 1 in US English; for language "de" the
            // diabetes names end in "de/knowledge_de.txt" and "en/knowledge_en.txt".
            URL[] urls = {
                    new URL(String.format("http://www.faq-content.example/app/content/faq_v2/%1$s/%2$s.txt", this.language, remoteFolder)),
                    new URL(String.format("http://www.faq-content.example/app/content/faq_v2/%1$s/%2$s.txt", Locale.US.getLanguage(), defaultFolder))};

            // Without local content the download task gets both URLs, and its onPostExecute calls
            // showContent.
            if (!ContentUpdater.isAnimationReady()) {
                CacheSaveTask task = new CacheSaveTask(getActivity());
                task.execute(urls);
            } else {
                //animation folder
                File file = ContentUpdater.resolveLocalFile(getActivity(), urls[ContentUpdater.animationIndex].toString(), false);

                ByteArrayBuffer buffer = ContentUpdater.readFile(file);

                // A null buffer shows nothing and does not go back.
                if (buffer != null) {
                    // A nonzero index means the English copy is stored, so locale and language
                    // switch to US and the question URLs built in showContent use "en".
                    if (ContentUpdater.animationIndex != 0) {
                        this.locale = Locale.US;
                        this.language = this.languageCode(this.locale);
                    }

                    showContent(buffer);
                }
            }
        } catch (IOException ex) {
            Log.e(this.faqType, "URL error", ex);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses any alert shown by onStart or the click listener so it does not outlive the
        // visible fragment.
        this.dismissAlertDialog();
    }

    @Override
    protected void bindListeners() {
        // Called from onCreateView after the superclass builds the view, so contentList and
        // searchEdit are used only after that.
        super.bindListeners();
        contentList.setOnChildClickListener(childClickListener);
        searchEdit.addTextChangedListener(searchWatcher);
    }

    /**
     * Parses the index text and builds the adapter, or sets hasError and goes back when the buffer
     * is null or empty or a line lacks an underscore.
     */
    public void showContent(ByteArrayBuffer buffer) {
        Map<String, String[]> childTitles = new HashMap<String, String[]>();
        Map<String, String[]> childUrls = new HashMap<String, String[]>();

        String[] categories = null;
        String faqName = "";
        if (this.faqType.equals("FRAGMENT_FAQ_DIABETES_101")) {
            categories = getResources().getStringArray(R.array.faq_diabetes_101_category);
            faqName = "knowledge";
        }

        if (buffer != null && buffer.length() > 0) { //the file is not empty
            // Bytes are decoded with the platform default charset.
            String faqContent = new String(buffer.toByteArray());
            // Removing carriage returns lets CRLF files split on Android's "\n" line separator.
            faqContent = faqContent.replace("\r", ""); // For Android, remove
            // '\r' for newline
            String[] lines = faqContent.split(System.getProperty("line.separator"));

            // catIndex pairs each category with one key letter in array order: m, d, e, p, q, o. A
            // key must be that letter plus exactly three digits, since String.matches tests the
            // whole key; "d012_How..." lands in category index 1. Categories past index 5 keep an
            // empty pattern.
            int catIndex = 0;
            for (String category : categories) {
                String qLineStart = "";
                if (this.faqType.equals("FRAGMENT_FAQ_DIABETES_101")) {
                    if (catIndex == 0) {
                        qLineStart = "m[0-9]{3}";
                    } else if (catIndex == 1) {
                        qLineStart = "d[0-9]{3}";
                    } else if (catIndex == 2) {
                        qLineStart = "e[0-9]{3}";
                    } else if (catIndex == 3) {
                        qLineStart = "p[0-9]{3}";
                    } else if (catIndex == 4) {
                        qLineStart = "q[0-9]{3}";
                    } else if (catIndex == 5) {
                        qLineStart = "o[0-9]{3}";
                    }
                }

                List<String> urlList = new ArrayList<String>();
                List<String> questionList = new ArrayList<String>();
                // Every line is scanned once per category.
                for (String line : lines) {
                    String[] array = line.split("_");

                    // A line without an underscore, such as a blank line in the middle of the
                    // file, sets hasError and stops this category; split drops trailing empty
                    // strings, so a final newline does not count.
                    if (array.length < 2) {
                        hasError = true;
                        break;
                    }

                    String key = array[0].trim();
                    key = key.toLowerCase(locale);
                    // Only the text between the first and second underscore is kept, so "m001_A_B"
                    // gives the title "A".
                    String title = array[1];

                    // Keys listed here are left out of every category.
                    String skips = "m008,m009,m010,m011";

                    if (skips.contains(key)) {
                        continue;
                    }

                    if (key.matches(qLineStart)) {
                        //url or filepath
                        String url = String.format("http://www.faq-content.example/app/content/faq_v2/%1$s/%2$s/%3$s.html", language, faqName, key);
                        try {
                            url = DownloadTask.serverUrl(getActivity(), new URL(url)).toString();
                        } catch (IOException ex) {
                            Log.e(this.faqType, "URL error", ex);
                        }
                        boolean isAnimationReady = ContentUpdater.isAnimationReady();

                        // With local content the URL is replaced by the absolute local path; the
                        // click listener adds the file scheme later.
                        if (isAnimationReady) {
                            url = ContentUpdater.resolveLocalFile(getActivity(), url, false).getAbsolutePath();
                        }

                        urlList.add(url);
                        questionList.add(title);
                    }
                }

                // Both arrays keep file order, so the same index gives a question's title and its
                // URL.
                childUrls.put(category, urlList.toArray(new String[]{}));
                childTitles.put(category, questionList.toArray(new String[]{}));
                catIndex += 1;
            }

            // The adapter is installed only without error, and the last category starts expanded.
            if (!hasError) {
                this.contentAdapter = new ContentAdapter(categories, childTitles, childUrls);
                contentList.setAdapter(contentAdapter);
                contentList.expandGroup(categories.length - 1);
            }
        } else {
            hasError = true;
        }

        if (hasError) {
            goBack();
        }
    }

    public void updateTitle() {
        int id = 0;

        if (this.faqType.equals("FRAGMENT_FAQ_DIABETES_101")) {
            id = R.string.faq_dia101;
        }

        // The title resource depends on faqType; the diabetes type is the only one given an id.
        this.titleView.setText(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //the fragment tag selects the FAQ type
        this.faqType = this.getTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.bindListeners();
        return view;
    }

    /**
     * Keys every map by category name, so category names must be distinct; visibility comes from
     * the two match maps, which the search watcher changes in place.
     */
    private class ContentAdapter extends BaseExpandableListAdapter {
        private Map<String, Boolean[]> childMatches;
        private Map<String, String[]> childUrls = new HashMap<String, String[]>();
        Map<String, Boolean> groupMatches = new HashMap<String, Boolean>();
        private LayoutInflater inflater;
        private String[] categories;
        private Map<String, String[]> childTitles;

        public ContentAdapter(String[] categories, Map<String, String[]> childTitles, Map<String, String[]> childUrls) {
            this.categories = categories;
            this.childTitles = childTitles;
            this.childUrls = childUrls;
            // Needs the fragment to be attached when showContent builds the adapter.
            this.inflater = LayoutInflater.from(FaqFragment.this.getActivity());
            // Runs after childTitles is assigned because resetState sizes the flag arrays from it.
            this.resetState();
        }

        public String[] getCategories() {
            return this.categories;
        }

        public Map<String, Boolean> getGroupMatches() {
            return this.groupMatches;
        }

        public Map<String, Boolean[]> getChildMatches() {
            return this.childMatches;
        }

        public Map<String, String[]> getChildUrls() {
            return this.childUrls;
        }

        public Map<String, String[]> getChildTitles() {
            return this.childTitles;
        }

        /**
         * Reuses the existing maps by clearing them, so references held by the search watcher stay
         * valid, then flags every child and group visible.
         */
        public void resetState() {
            if (this.childMatches == null) {
                this.childMatches = new HashMap<String, Boolean[]>();
            } else {
                this.childMatches.clear();
            }

            if (this.groupMatches == null) {
                this.groupMatches = new HashMap<String, Boolean>();
            } else {
                this.groupMatches.clear();
            }

            Iterator<String> mIter = this.childTitles.keySet().iterator();

            while (mIter.hasNext()) {
                String key = mIter.next();
                int length = this.childTitles.get(key).length;
                Boolean[] values = new Boolean[length];

                for (int i = 0; i < length; i += 1) {
                    values[i] = true;
                }

                this.childMatches.put(key, values);
                this.groupMatches.put(key, true);
            }
        }

        public void setGroupMatches(Map<String, Boolean> map) {
            this.groupMatches = map;
        }

        public void setChildMatches(Map<String, Boolean[]> map) {
            this.childMatches = map;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            String category = categories[groupPosition];
            String[] array = childTitles.get(category);
            return array[childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain child positions, which is why hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            ChildHolder holder;

            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.faq_content_child2, null);
                holder = new ChildHolder();
                holder.text = (TextView) convertView.findViewById(R.id.tv_question);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            Object text = getChild(groupPosition, childPosition);
            String title = String.valueOf(text);
            holder.text.setText(title);

            // A child shows only when both its group and the child itself match the current
            // filter.
            boolean matched = this.groupMatches.get(categories[groupPosition]) && this.childMatches.get(categories[groupPosition])[childPosition];

            if (matched) {
                holder.text.setVisibility(View.VISIBLE);
            } else {
                // The row stays in the list, and only its text view is hidden.
                holder.text.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childTitles.get(categories[groupPosition]).length;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return categories[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return categories.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupHolder holder;

            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.faq_content_group2, null);
                holder = new GroupHolder();
                holder.title = (TextView) convertView.findViewById(R.id.tv_category);
                holder.icon = (ImageView) convertView.findViewById(R.id.img_category);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            String title = categories[groupPosition];
            holder.title.setText(title);
            // The icon and background follow the expanded state each time the row is bound.
            holder.icon.setImageResource(isExpanded ? R.drawable.faq_diabetes101_icon_selected : R.drawable.faq_diabetes101_icon);
            holder.title.setBackgroundResource(isExpanded ? R.drawable.faq_get_button1 : R.drawable.faq_get_button2);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class GroupHolder {
            TextView title;
            ImageView icon;
        }

        class ChildHolder {
            TextView text;
        }
    }

    /**
     * After the download, stores the fetched bytes under external storage along a path copied from
     * the URL, sets ContentUpdater.animationAvailable, and then hands the bytes to showContent.
     */
    private class CacheSaveTask extends FaqLoadTask {
        private Context context;

        public CacheSaveTask(Context context) {
            super();
            this.context = context;
        }

        /**
         * Returns the directory for every path segment except the last, under ".ifora_hm";
         * "en/knowledge_en.txt" creates ".ifora_hm/en". It returns null when media is removed and,
         * after an exception, whatever directory was reached.
         */
        private File createCacheFile(String relativePath) {
            File file = null;
            try {
                String state = Environment.getExternalStorageState();

                if (state.equals(Environment.MEDIA_REMOVED)) {
                    return null;
                }

                // From API 19 the app's external documents directory is used, otherwise the
                // external storage root.
                file = android.os.Build.VERSION.SDK_INT >= 19 ? context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) : Environment.getExternalStorageDirectory();

                List<String> pathList = new ArrayList<String>(Arrays.asList(relativePath.split("/")));
                pathList.add(0, ".ifora_hm");

                // create every folder of the path except the file name itself
                for (int i = 0; i < pathList.size() - 1; i += 1) {
                    String sub = pathList.get(i);
                    file = new File(file, sub);

                    if (!file.exists()) {
                        // mkdir makes one level, so parents are created first by walking the
                        // segments in order.
                        file.mkdir();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return file;
        }

        /**
         * Cuts lastUrl after "faq_hm/", or failing that after "faq_v2/";
         * ".../faq_v2/en/knowledge_en.txt" becomes "en/knowledge_en.txt". If neither part is
         * found, the whole URL is kept.
         */
        private String buildRelativePath() {
            StringBuffer buffer = new StringBuffer(lastUrl.toString());
            //remove domain name and 'app/content' folder
            String part = "faq_hm/";
            int index = buffer.indexOf(part);

            if (index != -1) {
                index += part.length();
                buffer.delete(0, index);
            } else {
                part = "faq_v2/";
                index = buffer.indexOf(part);

                if (index != -1) {
                    index += part.length();
                    buffer.delete(0, index);
                }
            }

            String relativePath = buffer.toString();
            return relativePath;
        }

        @Override
        protected void onPostExecute(ByteArrayBuffer buffer) {
            super.onPostExecute(buffer);

            if (buffer != null && buffer.length() > 0) {
                String relativePath = this.buildRelativePath();
                File file = this.createCacheFile(relativePath);

                try {
                    List<String> pathList = new ArrayList<String>(Arrays.asList(relativePath.split("/")));
                    // The last path segment is the file name placed inside the directory from
                    // createCacheFile.
                    String filename = pathList.get(pathList.size() - 1);
                    file = new File(file, filename);

                    // An existing copy is deleted so the new bytes replace it.
                    if (file.exists()) {
                        file.delete();
                    }

                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(buffer.toByteArray());
                    } finally {
                        fos.close();
                    }
                    // The flag is set only when the write finished without throwing; any failure
                    // is printed and skipped.
                    ContentUpdater.animationAvailable = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Runs even for a null or empty buffer, in which case showContent sets hasError and
            // goes back.
            this.dismissProcessDialog();
            FaqFragment.this.showContent(buffer);
        }
    }
}
