/*
 * Screen that hosts the extended services panel inside the laybody view. The panel is built from
 * the logged-in user's account, location and vehicle data.
 */
package phb.cet;

import android.os.Bundle;

import com.NortaDor.CET.R;

import phb.cet.ydt.utils.MpcService;
import phb.data.PtUser;

import nortador.extservice.PtExtendedService;
import nortador.ui.YxdActivity;

public class ui_AccessorialService extends YxdActivity {
    protected PtExtendedService extSvr;

    @Override
    public int getContentView() {
        return R.layout.ui_accessorialservice;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no user in memory there is nothing to build the service from. A hint is shown, the
        // screen closes, and extSvr stays null.
        if (PtUser.User == null) {
            showHint("内存被释放，请重新启动APP");
            finish();
        } else {
            // The user's city code becomes a location id, which then supplies the province and
            // city names.
            int locId = MpcService.siteIdToLocId(PtUser.User.Info.CityCode);

            // Car clients are passed as type 1 and all others as 3. Car length and load are passed
            // as strings.
            extSvr = new PtExtendedService(this, PtUser.User.ID, PtUser.User.getUserName(), PtUser.User.getPassword(),
                    PtUser.User.Info.Tel, MpcService.locIdToProvinceName(locId), MpcService.locIdToCityName(locId),
                    PtUser.User.isCarClient() ? 1 : 3, PtUser.User.CarName, String.valueOf(PtUser.User.CarLen),
                    String.valueOf(PtUser.User.CarLoad), PtUser.User.CarNo, PtUser.getCityCide(),
                    findViewById(R.id.laybody));
        }
    }
}
