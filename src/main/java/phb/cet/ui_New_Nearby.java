/*
 * Shows a pageable list of nearby items fetched through a NearbyServer, with a header that
 * summarizes the last saved car state. onCreate wires the views, creates the adapter and server,
 * and starts the first load with getSite. Pulling up for more calls getNearbyMore. Both requests
 * report to one shared callback, which uses the load code to decide whether to replace the list or
 * append to it. Tapping a row fetches extended info for that item and shows it in a dialog.
 * onResume redraws the car-state header each time the screen returns.
 */
package phb.cet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpc.MpClntLite;

import java.util.List;

import phb.cet.adapter.NearbyAdapter;
import phb.cet.dialog.ExNearbyInfoDialog;
import phb.cet.model.CarState;
import phb.cet.model.ExNearbyInfo;
import phb.cet.model.NearbyItem;
import phb.data.CarStateData;
import phb.data.NearbyServer;
import phb.data.PtUser;

import nortador.frame.base.INotifyEvent;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdListView;
import nortador.ui.ex.YxdDownListDialog;

/**
 * The activity is its own click listener for the menu button and the car-state row; onClick
 * dispatches on the clicked view id.
 */
public class ui_New_Nearby extends YxdActivity implements View.OnClickListener {
    private NearbyServer server;

    private ImageView btnMore;
    private RelativeLayout layoutSetCarState;
    private YxdListView listView;
    private NearbyAdapter adapter;
    private ExNearbyInfoDialog exNearbyInfoDialog;

    private TextView tipView;
    private TextView topView;
    private TextView bottomView;

    @Override
    public int getContentView() {
        return R.layout.ui_new_nearby;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        btnMore = (ImageView) findViewById(R.id.btnMore);
        btnMore.setOnClickListener(this);

        layoutSetCarState = (RelativeLayout) findViewById(R.id.layoutSetCarState);
        layoutSetCarState.setOnClickListener(this);

        listView = (YxdListView) findViewById(R.id.listview);
        // Only pull-up paging is enabled. Pull-to-refresh is off, so onRefresh below is
        // intentionally empty.
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        listView.setOnLoadListener(new YxdListView.OnLoadListener() {

            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                loadMore();

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The wait dialog is hidden in both onSuccess and onFail, so every outcome of the
                // request clears it.
                showWaitDlg("正在获取数据");
                // The ident and name of the tapped row are read from the adapter at tap time and
                // sent with the request.
                server.GetExInfo(adapter.getItem(position).ident, adapter.getItem(position).name, 2, new NearbyServer.ExNearbyInfoCallback() {
                    @Override
                    public void onSuccess(ExNearbyInfo info) {
                        hideWaitDlg();
                        showExNearbyInfoDialog(info);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideWaitDlg();
                        // Error code 4 gets an explanatory message instead of the raw error.
                        // needCarAuth is checked twice: once to append the follow-up question, and
                        // again to choose a dialog whose button opens ui_CarInfo.
                        if (errCode == 4) {
                            StringBuilder contentBuilder = new StringBuilder("只有通过实名认证、车辆认证且缴费的用户才能查看，请联系入网服务商，其他咨询可致电总部 010-55550123");
                            if (PtUser.User.needCarAuth()) {
                                contentBuilder.append("\n").append("是否现在去车辆认证？");
                            }

                            if (PtUser.User.needCarAuth()) {
                                YxdAlertDialog.Builder builder = new YxdAlertDialog.Builder(ui_New_Nearby.this).setTitle("获取失败").setMessage(contentBuilder);
                                builder.setPositiveButton(R.string.nearby_site_auth_ok_tip, new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(ui_New_Nearby.this, ui_CarInfo.class);
                                        startActivity(intent);
                                    }
                                });
                                builder.show();
                            } else {
                                new YxdAlertDialog.Builder(ui_New_Nearby.this).setTitle("获取失败").setMessage(contentBuilder.toString()).show();
                            }
                        } else {
                            // Other codes show the user name on the first line and the code and
                            // message on the second. For example, code 7 with message "x" gives
                            // "(7) x".
                            new YxdAlertDialog.Builder(ui_New_Nearby.this).setTitle("获取失败").setMessage(String.format("%s\n(%d) %s", "用户 " + PtUser.User.getUserName(), errCode, errMsg)).show();
                        }
                    }
                });

            }
        });

        // The adapter and server are assigned before loadData runs, because the shared callback
        // writes into the adapter and the first request goes through the server.
        adapter = new NearbyAdapter(this);
        listView.setAdapter(adapter);
        server = new NearbyServer(this);
        tipView = (TextView) findViewById(R.id.tvTip);
        topView = (TextView) findViewById(R.id.tvTop);
        bottomView = (TextView) findViewById(R.id.tvBottom);
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header is refreshed on every resume, so returning from ui_Set_Car_State shows the
        // newly saved state. When no state is stored, the views are left unchanged.
        initCarState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMore:
                showMenu();
                break;
            case R.id.layoutSetCarState:
                Intent intent = new Intent(this, ui_Set_Car_State.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    protected void showMenu() {
        YxdDownListDialog dlg = new YxdDownListDialog(this);
        dlg.showList(btnMore, R.layout.lst_downpopup_item, R.layout.lst_downpopup_iconitem,
                new YxdDownListDialog.OnInitMenuItem() {

                    @Override
                    public void onInitItem(Context context, YxdDownListDialog.YxdFuncMenuList list) {
                        list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("去找车", R.drawable.ofm_search_icon, new INotifyEvent() {
                            @Override
                            public void exec(Object arg0) {
                                Intent intent = new Intent(ui_New_Nearby.this, ui_Garage.class);
                                startActivity(intent);
                            }
                        }));
                    }
                }, null);
    }

    private void initCarState() {
        CarState carState = CarStateData.getLastCarState(this);
        if (carState != null) {
            tipView.setVisibility(View.GONE);
            topView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);

            StringBuilder topBuilder = new StringBuilder();
            // A true carState flag selects the full-load label, and false selects the empty-car
            // label. The mobile number follows after four spaces.
            topBuilder.append("状态：").append(carState.carState ? "满载中" : "空车中")
                    .append("    ").append("随车手机：").append(carState.mobile);
            topView.setText(topBuilder.toString());

            StringBuilder bottomBuilder = new StringBuilder();
            bottomBuilder.append("途径城市：");
            // Each id in expdir is turned into a name by LocIdToName2 with a second argument of 1.
            // Every name is followed by two spaces, so the text keeps a trailing gap.
            for (int id : carState.expdir) {
                bottomBuilder.append(MpClntLite.LocIdToName2(id, 1)).append("  ");
            }
            bottomView.setText(bottomBuilder.toString());
        }
    }

    private void loadData() {
        server.getSite(callback);
    }

    private void loadMore() {
        server.getNearbyMore(2, callback);
    }

    /**
     * This single callback is shared by the initial site load and by paging, so it has to tell the
     * two apart by the load argument.
     */
    private NearbyServer.NearbyServerCallback callback = new NearbyServer.NearbyServerCallback() {

        @Override
        public void onSuccess(List<NearbyItem> dataList, int load) {
            // The load-more indicator is stopped first on every result, including the early
            // return, so the footer never stays spinning.
            listView.stopLoadMore();
            // Load 1 replaces the whole list, and load 3 appends a page. Any other value only
            // stops the indicator.
            if (load == 1) {
                adapter.resetList(dataList);
            } else if (load == 3) {
                // An empty page during paging shows a hint and leaves the current list untouched.
                if (dataList.size() == 0) {
                    showHint("没有更多信息了");
                    return;
                }

                adapter.addList(dataList);
            }
        }

        @Override
        public void onFail(int errCode, String errMsg) {
            listView.stopLoadMore();
            showHint("加载失败，" + String.format("(%d) %s", errCode, errMsg));
        }
    };

    //个人网点详细信息Dialog
    private void showExNearbyInfoDialog(ExNearbyInfo info) {
        // The dialog is created on first use and then reused. Each call refreshes its content
        // through setData before showing it.
        if (exNearbyInfoDialog == null) {
            exNearbyInfoDialog = new ExNearbyInfoDialog(this);
        }
        exNearbyInfoDialog.setData(info);
        exNearbyInfoDialog.show();
    }
}
