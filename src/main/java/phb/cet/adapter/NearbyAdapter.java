/*
 * Shows a list of nearby entries, each bound into the item_nearby row layout, and keeps the
 * entries in the base adapter's dataList. resetList replaces the entries and addList appends to
 * them, and both refresh the list afterwards. initView lays out each row according to data.cat. A
 * vehicle entry (cat 1) shows length and weight, an auth badge, status, return directions and
 * elapsed time. Any other entry shows the real-name badge and hides the vehicle views and the
 * time. Every optional view has its visibility set in both branches, so a row's result never
 * depends on the row's earlier state.
 */
package phb.cet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpc.MpClntLite;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import phb.cet.model.NearbyItem;
import phb.cet.ydt.window.UIAdapter;
import phb.cet.ydt.window.ViewHolder;

public class NearbyAdapter extends UIAdapter<NearbyItem> {

    /**
     * The list starts empty, and rows appear only after resetList or addList is called.
     */
    public NearbyAdapter(Context context) {
        super(context, new ArrayList<>());
    }

    /**
     * Copies the entries into the adapter's own list instead of keeping a reference to the
     * caller's list.
     */
    public void resetList(List<NearbyItem> dataList) {
        this.dataList.clear();
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    /**
     * Appends the entries as given, with no check for duplicates.
     */
    public void addList(List<NearbyItem> dataList) {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }


    @Override
    protected void initView(ViewHolder holder, int position, NearbyItem data) {
        ImageView headIcon = holder.getView(R.id.item_nearby_head);
        // 姓名
        TextView name = holder.getView(R.id.item_nearby_name);
        name.setText(data.name);
        // Only an exactly empty name hides the view, while a null name leaves it visible.
        if("".equals(data.name)){
            name.setVisibility(View.GONE);
        } else {
            name.setVisibility(View.VISIBLE);
        }
        // cat 1 is a vehicle entry. Every other value takes the real-name badge branch, which
        // hides the vehicle fields.
        if (data.cat==1) { // 车源
            // 车长
            TextView carLength = holder.getView(R.id.item_nearby_len);
            // Uses one decimal place, so a len of 9.6 and a load of 30 render together as
            // "9.6米/30.0吨".
            carLength.setText(String.format("%.1f", data.len) + "米/");
            carLength.setVisibility(View.VISIBLE);
            // 车重
            TextView carWeight = holder.getView(R.id.item_nearby_load);
            carWeight.setText(String.format("%.1f", data.load) + "吨");
            carWeight.setVisibility(View.VISIBLE);
            // 车辆认证
            ImageView carCertifcation = holder.getView(R.id.item_nearby_carauth);
            carCertifcation.setVisibility(data.carauth == 1 ? View.VISIBLE : View.GONE);
            // 车辆信息
            LinearLayout carInfo = holder.getView(R.id.item_nearby_car_info);
            carInfo.setVisibility(View.VISIBLE);
            // 车辆状态
            TextView carStatus = holder.getView(R.id.item_nearby_status);
            carStatus.setText(getStatus(data.status));
            // Status 2 ("空车") is highlighted orange, and every other status, including unknown
            // ones that show empty text, is grey.
            if (data.status == 2) {
                carStatus.setTextColor(Color.parseColor("#ff9900"));
            } else {
                carStatus.setTextColor(Color.parseColor("#9c9c9c"));
            }
            // 回程流向
            TextView carTrack = holder.getView(R.id.item_nearby_extdir);
            carTrack.setText(getExpdir(data.extdir));
        } else {
            // 实名认证
            ImageView carCertifcation = holder.getView(R.id.item_nearby_carauth);
            // Reuses the vehicle-auth ImageView to show the real-name badge when nameauth is 1.
            carCertifcation.setVisibility(data.nameauth == 1 ? View.VISIBLE : View.GONE);
            TextView carLength = holder.getView(R.id.item_nearby_len);
            carLength.setVisibility(View.GONE);
            TextView carWeight = holder.getView(R.id.item_nearby_load);
            carWeight.setVisibility(View.GONE);
            LinearLayout carInfo = holder.getView(R.id.item_nearby_car_info);
            carInfo.setVisibility(View.GONE);
        }
        // 地址
        TextView address = holder.getView(R.id.item_nearby_loc);
        // The location line is shown for both kinds of entry.
        address.setText(MpClntLite.LocIdToName2(data.loc, 1));
        if (data.cat == 1) {
            // 时间
            TextView time = holder.getView(R.id.item_nearby_time);
            time.setVisibility(View.VISIBLE);
            try {
                time.setText(getTimeFromNow(data.time));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            TextView time = holder.getView(R.id.item_nearby_time);
            time.setVisibility(View.GONE);
        }
        // 距离
        TextView distance = holder.getView(R.id.item_nearby_distance);
        // A distance of 0 reads "距离<1公里", and a distance of 5 reads "距离5公里".
        distance.setText("距离" + (data.distance == 0 ? "<1" : data.distance) + "公里");
    }

    /**
     * Maps codes 1 to 3 to status labels, and any other code gives an empty string.
     */
    private String getStatus(int value) {
        String ret = "";
        switch (value) {
            case 1:
                ret = "满载";
                break;
            case 2:
                ret = "空车";
                break;
            case 3:
                ret = "回程车空载求货";
                break;
        }
        return ret;
    }

    /**
     * An empty array gives an empty string with no "流向：" prefix. Each id of 0 means "全国", and
     * every other id goes through LocIdToName2. Each name is followed by a space, so {0} becomes
     * "流向：全国 ".
     */
    private String getExpdir(int[] expdirs) {
        if(expdirs.length ==0){
            return "";
        }
        StringBuilder result = new StringBuilder("流向：");
        for (int expdir : expdirs) {
            result.append(expdir == 0 ? "全国" : MpClntLite.LocIdToName2(expdir, 1)).append(" ");
        }
        return result.toString();
    }

    /**
     * time is in epoch milliseconds, and the elapsed time is truncated to its largest whole unit.
     * For example, 90,000 ms gives "1分钟前", 59,999 ms gives "59秒前", and a time in the future gives
     * "0分钟".
     */
    public String getTimeFromNow(long time) throws ParseException {
        long currentTime = System.currentTimeMillis();
        long timeSpace = currentTime - time;

        String result;
        if (timeSpace < 0) {
            result = "0分钟";
        } else if (timeSpace < 1000 * 60) {
            result = timeSpace / 1000 + "秒前";
        } else if (timeSpace < 1000 * 60 * 60) {
            result = timeSpace / (1000 * 60) + "分钟前";
        } else if (timeSpace < 1000 * 60 * 60 * 24) {
            result = timeSpace / (1000 * 60 * 60) + "小时前";
        } else {
            result = timeSpace / (1000 * 60 * 60 * 24) + "天前";
        }
        return result;
    }

    @Override
    protected int getLayout() {
        return R.layout.item_nearby;
    }

    /**
     * Reads straight from dataList, so a position outside the list throws
     * IndexOutOfBoundsException.
     */
    @Override
    public NearbyItem getItem(int position) {
        return dataList.get(position);
    }
}
