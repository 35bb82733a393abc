/*
 * Shows a list of device categories from a JSON array and leads the user down through nested
 * categories until a single model is picked. The top screen reads the array from a catalog file on
 * storage, or requests that file and loads it when message 2017 arrives; deeper screens get their
 * sub-array from the screen above as the data_json extra. Picking an item opens another instance
 * of this activity for its children, switches to code scanning, or opens the add guide for that
 * model. The oper_type extra is passed on at every step, so later screens keep the same mode.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.util.DeviceProvisioner;
import com.garrevan.zhongkongranbao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = CategoryListActivity.class.getSimpleName();
    private BaseAdapter adapter;
    private ListView listView;
    /**
     * Shared by processLogic, onItemClick, handleMessage and the adapter. On the top screen it
     * stays null until the catalog file exists. The adapter reads this field on every call and
     * keeps no copy of its own.
     */
    private JSONArray categories;
    private ImageButton backButton;
    private View scanCodeButton, searchButton;
    private TextView titleView;
    private LinearLayout scanCodeLayout,topRootLayout;
    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_category_list);
    }

    @Override
    protected void findViewById() {
        listView = (ListView) findViewById(R.id.category_list);
        backButton = (ImageButton) findViewById(R.id.back_img);
        scanCodeButton = findViewById(R.id.btn_scan_code);
        searchButton = findViewById(R.id.btn_search);
        titleView = (TextView) findViewById(R.id.title);
        scanCodeLayout = (LinearLayout) findViewById(R.id.ll_scancode);
        topRootLayout = (LinearLayout) findViewById(R.id.top_root_layout);
        topTitleLayout = (RelativeLayout) findViewById(R.id.top_title_layout);
    }

    /**
     * Mode read from the oper_type extra, defaulting to 1. It is passed unchanged to child
     * screens, the scan screen and the add guide, and it is set to 2 when an item whose addType
     * starts with 200 is picked.
     */
    private int operType;
    private RelativeLayout topTitleLayout;
    @Override
    protected void processLogic() throws Exception {
        operType = getIntent().getIntExtra("oper_type", 1);
        String json = getIntent().getStringExtra("data_json");
        
        // A data_json extra marks a nested screen. It gets the lighter title styling, hides the
        // scan entry and lists the passed array directly instead of reading the catalog file.
        if (json != null) {
            topRootLayout.setBackground(null);
            topTitleLayout.setBackgroundResource(R.drawable.title_bg_shadow);
            scanCodeButton.setVisibility(View.GONE);
            scanCodeLayout.setVisibility(View.GONE );
            backButton.setImageResource(R.drawable.title_left_arrow);
            titleView.setTextColor(ContextCompat.getColor(Global.context, R.color.theme_title));
            Log.i(TAG, json);
            categories = new JSONArray(json);
            adapter = new CategoryAdapter();
            listView.setAdapter(adapter);
        } else {
            backButton.setImageResource(R.drawable.title_left_arrow_white);
            titleView.setTextColor(ContextCompat.getColor(Global.context, R.color.white));
            loadCategories();
        }
        
        // This runs after the adapter is attached, and the adapter reads categories each time, so
        // the filtered array becomes what the list reads from. Entries with no model key are
        // dropped as well: for example, three entries where only one has a model of the matching
        // type leave an array of one.
        if (operType == 2) {
            titleView.setText(R.string.me_ap_add);
            // keep only the models whose device type is 10010
            JSONArray array = new JSONArray();
            if(categories != null){
                for (int i = 0; i < categories.length(); i++) {
                    if (categories.getJSONObject(i).has("model")
                            && DeviceProvisioner.getDeviceType(categories.getJSONObject(i)
                                    .getString("model")) == 10010) {
                        array.put(categories.getJSONObject(i));
                    }
                }
                categories = array;
            }
            
        }
    }

    @Override
    protected void setListener() {
        listView.setOnItemClickListener(this);
        backButton.setOnClickListener(this);
        scanCodeButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_img:
            finish();
            break;
        case R.id.btn_search:
            Util.showToast(R.string.no_develop);
            break;
        case R.id.btn_scan_code:
            Intent intent = new Intent(CategoryListActivity.this, ScanCodeActivity.class);
            intent.putExtra("oper_type", operType);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject json = categories.getJSONObject(position);
            // An entry with a children array is a group. It opens this same screen one level
            // deeper with that array as its data, so nesting can go to any depth.
            if (json.has("children")) {
                Intent intent = new Intent(this, CategoryListActivity.class);
                intent.putExtra("data_json", json.getJSONArray("children").toString());
                intent.putExtra("oper_type", operType);
                startActivity(intent);
            } else {
                // optString gives an empty string when addType is absent, so those leaf entries go
                // to the add guide. Values beginning with 200 switch to scanning in mode 2
                // instead, and this screen is closed after the scan screen starts.
                if (json.optString("addType").startsWith("200")) {
                    operType = 2;
                    Intent intent = new Intent(CategoryListActivity.this, ScanCodeActivity.class);
                    intent.putExtra("oper_type", operType);
                    startActivity(intent);
                    finish();
                } else {
                    // The guide receives modelId and name as empty strings when those keys are
                    // missing.
                    Intent intent = new Intent(this, AddGuideActivity.class);
                    intent.putExtra("device_model", json.optString("modelId"));
                    intent.putExtra("device_model_name", json.optString("name"));
                    intent.putExtra("oper_type", operType);
                    startActivity(intent);
                }
                
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the top-level list from the products folder. When the file is absent, it only sends a
     * catalog request and returns, and handleMessage repeats the same load on message 2017.
     */
    private void loadCategories() {
        String fileName = "1511.json";
        if (!FileUtil.sdcardFileExist("products", fileName)) {
            RequestSender.requestCatalogZip("1511");
            return;
        }
        // The filter gets the argument 1 both here and in handleMessage, so both load paths
        // produce the same list.
        categories = Util.filterDeviceType(FileUtil.loadDeviceTypes(fileName),1);
        if (categories != null) {
            adapter = new CategoryAdapter();
            listView.setAdapter(adapter);
        }
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Only reached once an adapter exists, and an adapter is only created after categories
            // is found non-null.
            return categories.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return categories.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View contentView = convertView;
            // A new row is inflated and its views looked up once; a recycled row reuses the
            // ViewHolder stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                contentView = View.inflate(context, R.layout.category_list_item, null);
                holder.name = (TextView) contentView.findViewById(R.id.category_name);
                holder.icon = (ImageView) contentView.findViewById(R.id.catalog_img);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject json = categories.getJSONObject(position);
                holder.name.setText(json.getString("name"));

                // The icon is applied only when a drawable is found. A missing name or icon key
                // throws JSONException, which is printed, and the row is still returned.
                Drawable drawable = FileUtil.loadProductDrawable(json.getString("icon"));
                if (drawable != null) {
                    Util.setBackgroundCompatible(holder.icon, drawable);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return contentView;
        }

        class ViewHolder {
            public ImageView icon;
            public TextView name;
        }
    }
    
    @Override
    protected void handleMessage(Message msg) {
        // Codes 3014, 3015 and 3022 all close this screen. Code 2018 shows its string payload as a
        // toast unless that payload is null or empty.
        switch (msg.what) {
            case 2017:
                // Same load as loadCategories, run on message 2017. A null result leaves the
                // current list and adapter untouched.
                categories = Util.filterDeviceType(FileUtil.loadDeviceTypes("1511.json"),1);
                if (categories != null) {
                    adapter = new CategoryAdapter();
                    listView.setAdapter(adapter);
                }
                break;            
            case 3014:
            case 3015: 
            case 3022:            
                finish();
                break;
            case 2018:
                    String obj = (String) msg.obj;
                    if (!TextUtils.isEmpty(obj)) {
                        Util.showToast(obj);
                    }
                    break;
            default:
                break;
        }
    }

}
