/*
 * Groups the chat client's session requests. Each nested class fills a MsgRequest in
 * SetRequestValue with an IM request type and a parameter string, then reads the reply in
 * ProcResponse after the base version has run and set IsOK, ResultCode and ResultContent. User
 * search and nearby-user requests turn JSON replies into FriendItem lists and also update the
 * shared PtFirendList.LinkMan and PtChatData.chat. The message fetch hands its binary reply to
 * PtMsgStreamReader, which stores each record in PtChatData.chat and counts notifications back on
 * the owning PtExecGetMsg. The other classes send heartbeats and outgoing messages, and get or put
 * remote cache entries.
 */
package nortador.im;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nortador.citydata.YDTCity;
import nortador.common.PtFirendListBase;
import nortador.frame.PtExecBase;
import nortador.frame.base.MsgBase;
import nortador.frame.base.MsgRequest;
import nortador.frame.base.MsgResponse;
import nortador.frame.base.MsgStream;
import nortador.frame.common.Base64;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.common.PascalDateTime;

public class PtChatManage {

    /**
     * 搜索用户信息
     */
    public static class PtExecFindUser extends PtExecBase.PtSessionRequest {
        /**
         * 查找的用户名、手机号、昵称
         */
        public String findUser;
        /**
         * 用户类型，0 为全部
         */
        public int usertype;
        /**
         * true,模糊查询，false 完整查询
         */
        public boolean matchall;
        /**
         * 返回用户信息列表
         */
        public List<PtFirendListBase.FriendItem> items = null;

        @Override
        public void SetRequestValue(MsgRequest request) {
            super.SetRequestValue(request);
            request.RequestType = IM.cs_User_FindUser;
            // The bare search text is sent only for the default case: usertype 0 with an exact
            // match. Any other combination needs the JSON form so the server gets all three
            // values.
            if (usertype == 0 && !matchall)
                request.RequestParam = findUser;
            else {
                // findUser goes through toJSONString so it arrives quoted and escaped. For
                // example, findUser "zhang", usertype 2, matchall true gives {"u":"zhang", "t":2,
                // "m":1}.
                request.RequestParam = String.format("{\"u\":%s, \"t\":%d, \"m\":%d}", //
                        JSONObject.toJSONString(findUser), usertype, matchall ? 1 : 0);
            }

        }

        @Override
        public void ProcResponse(MsgResponse response) {
            super.ProcResponse(response);
            // On failure items is set to null, while success always yields a list, possibly empty,
            // so callers can tell the two apart.
            if (IsOK) {
                items = new ArrayList<PtFirendListBase.FriendItem>();
                try {
                    JSONObject json = JSONObject.parseObject(ResultContent);
                    int count = json.getIntValue("count");
                    // A count of 0 means the reply object itself describes one user. Any other
                    // count means the users are in the "items" array.
                    if (count == 0) {
                        PtFirendListBase.FriendItem item = readItem(json);
                        if (item != null)
                            items.add(item);
                    } else {
                        JSONArray ja = json.getJSONArray("items");
                        if (ja != null)
                            for (int i = 0; i < ja.size(); i++) {
                                PtFirendListBase.FriendItem item = readItem(ja.getJSONObject(i));
                                if (item != null)
                                    items.add(item);
                            }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                items = null;
        }

        /**
         * Returns null for a null object or a missing or empty "uname", and the callers skip such
         * entries. A user already in LinkMan is reused, so the fields below overwrite that shared
         * contact rather than a copy.
         */
        private PtFirendListBase.FriendItem readItem(JSONObject json) {
            PtFirendListBase.FriendItem item = null;
            if (json != null) {
                String name = json.getString("uname");
                if (!TextUtils.isEmpty(name)) {
                    item = PtFirendList.LinkMan.getUserInfo(name);
                    if (item == null) {
                        item = new PtFirendListBase.FriendItem();
                        item.name = name;
                    }
                    item.icon = json.getIntValue("icon");
                    item.usertype = json.getIntValue("utype");
                    item.level = json.getIntValue("level");
                    item.city = YDTCity.getCityName(json.getIntValue("city"));
                    item.realName = json.getString("name");
                    item.corpName = json.getString("corp");
                    item.phone = json.getString("phone");
                    item.tel = json.getString("tel");
                    item.path = json.getString("path");
                    item.line = json.getString("line");
                    item.carLength = json.getDoubleValue("carlen");
                    item.carTonnage = json.getDoubleValue("cardw");
                    item.carNo = json.getString("carno");
                    item.empty = json.getBooleanValue("empty");
                    item.carType = json.getString("cartype");
                }
            }
            return item;
        }

    }

    /**
     * Decodes the binary reply of PtExecGetMsg into PtChatData.chat. Only Load does any work, and
     * obj must be set first because notification counts are added to obj.recvCount.
     */
    public static class PtMsgStreamReader extends MsgBase {
        public PtExecGetMsg obj = null;

        @Override
        public void Save(MsgStream avOut) {

        }

        @Override
        public void Load(MsgStream avIn) {
            // Nothing is read unless the owner, the stream and the shared chat store all exist.
            if (obj != null && avIn != null && PtChatData.chat != null)
                try {
                    // A leading byte other than 1 leaves the stream unread. After it come a record
                    // count and, for each record, a size that is skipped and a marker byte.
                    if (ReadByte(avIn) == 1) {//版本信息
                        int count = ReadInt(avIn);
                        if (count >= 1)
                            for (int i = 0; i < count; i++) {
                                ReadInt(avIn);//size
                                // A marker other than 1 ends the loop, so any later records are
                                // dropped.
                                if (ReadByte(avIn) == 1) {
                                    // The type byte is used directly as an index into MsgType's
                                    // declaration order.
                                    PtChatData.MsgType msgType = PtChatData.MsgType.values()[ReadByte(avIn)];
                                    // The time is stored as an 8-byte double and turned into a
                                    // long by PascalDateTime.
                                    long time = PascalDateTime.decode(MCommon.BytesToDouble(avIn.Read(8)));
                                    ReadInt(avIn);//Length
                                    int wp = ReadInt(avIn);
                                    int lp = ReadInt(avIn);
                                    int flags = ReadInt(avIn);
                                    int j = ReadInt(avIn);
                                    // 20971520 is 20 * 1024 * 1024. A larger text length stops the
                                    // whole load, so this record and all later ones are not
                                    // stored.
                                    if (j > 20971520)//最大信息量外的不解析 20M
                                        return;
                                    String msg = j > 0 ? ReadStr(avIn, j) : "";
                                    switch (msgType) {
                                        case msg_Event:

                                            break;

                                        // Chat text of the form "@from:body" comes from a user.
                                        // For example, "@li:SGk=" gives from "li" and the Base64
                                        // body "SGk=".
                                        case msg_Chat:
                                            if (msg.indexOf('@') == 0) //用户消息
                                            {
                                                j = msg.indexOf(':');
                                                // j > 1 requires at least one character between '@'
                                                // and ':', so an empty sender is ignored.
                                                if (j > 1) {
                                                    String from = msg.substring(1, j);
                                                    String m = msg.substring(j + 1);
                                                    // wp selects how the body is decoded. Values 4, 0
                                                    // and 5 carry GB2312 text in Base64, and 4 goes to
                                                    // the goods-request handler. Any other value is
                                                    // decoded to raw bytes and stored as media with wp
                                                    // and lp.
                                                    if(wp==4) {
                                                        PtChatData.chat.addUserRecvReqGoodsMsg(from, Base64.Base64ToStr(m, "GB2312"), lp, time, false);
                                                    }
                                                    else if (wp == 0)//简单文本
                                                        PtChatData.chat.addUserRecvTextMsg(from, Base64.Base64ToStr(m, "GB2312"), wp, lp, time, false);
                                                    else if (wp == 5)//简单系统文本
                                                        PtChatData.chat.addUserRecvTextMsg(from, Base64.Base64ToStr(m, "GB2312"), wp, lp, time, false);
                                                    else {
                                                        byte[] buf = Base64.decode(m);
                                                        PtChatData.chat.addUserRecvMediaMsg(from, buf, wp, lp, time, false);
                                                    }
                                                    //发送通知
                                                    if (!PtChatData.isChating(from))
                                                        obj.recvCount++;

                                                }

                                            } else {
                                                // Chat text without a leading '@' is stored whole as
                                                // anonymous information and always counted.
                                                PtChatData.chat.addAnonyInfo(msg, wp, time, false);
                                                obj.recvCount++;

                                            }
                                            break;

                                        // All remaining types except msg_Event are stored as
                                        // system messages with Base64-decoded text and counted.
                                        default://其他系统消息，都做发送通知
                                            PtChatData.chat.addSysMsg(msgType, null, Base64.Base64ToStr(msg, "GB2312"), flags, time, wp, lp);
                                            obj.recvCount++;
                                            break;
                                    }
                                } else
                                    break;
                            }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Asks the server for the cached value under key. If delete is set it is sent as well, in the
     * same JSON object.
     */
    public static class PtExecRemoteGetCache extends PtExecBase.PtSessionRequest {
        public String key = null;
        public boolean delete = false;
        public byte[] data;

        @Override
        public void SetRequestValue(MsgRequest request) {
            super.SetRequestValue(request);
            request.RequestType = IM.cs_CacheData_Get;
            JSONObject json = new JSONObject();
            json.put("key", key);
            json.put("delete", delete);
            request.RequestParam = json.toJSONString();

        }

        @Override
        public void ProcResponse(MsgResponse response) {
            super.ProcResponse(response);
            // data holds the raw reply bytes on success and null otherwise.
            if (IsOK)
                data = response.getResultBytes();
            else
                data = null;
        }
    }

    /**
     * Stores value under key on the server. Nothing is read back from the reply.
     */
    public static class PtExecRemotePutCache extends PtExecBase.PtSessionRequest {
        public String key = null;
        public String value = null;
        /**
         * 30 * 1000 = 30000 is sent as "timeout" unless the caller changes it.
         */
        public int timeout = 30 * 1000;

        @Override
        public void SetRequestValue(MsgRequest request) {
            super.SetRequestValue(request);
            request.RequestType = IM.cs_CacheData_Put;
            JSONObject json = new JSONObject();
            json.put("key", key);
            json.put("data", value);
            json.put("timeout", timeout);
            request.RequestParam = json.toJSONString();

        }
    }

    /**
     * 获取消息
     */
    public static class PtExecGetMsg extends PtExecBase.PtSessionRequest {
        /**
         * Only the stream reader increments this, once for each message that should trigger a
         * notification.
         */
        public int recvCount = 0;

        @Override
        public void SetRequestValue(MsgRequest request) {
            super.SetRequestValue(request);
            request.RequestType = IM.cs_User_GetMsg;
            // 1024 * 1024 * 10 = 10485760 bytes is the reply size allowed for this request.
            maxRecvDataSize = 1024 * 1024 * 10;

        }

        @Override
        public void ProcResponse(MsgResponse response) {

            super.ProcResponse(response);
            if (IsOK) {
                MsgStream stream = new MsgStream();
                // If the reply bytes can't be loaded into a stream, the request ends with nothing
                // stored.
                try {
                    stream.setBytes(response.getResultBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // The position is reset to 0 so the reader starts at the version byte. An empty
                // reply is skipped.
                if (stream.getSize() >= 1) {
                    stream.position = 0;
                    PtMsgStreamReader reader = new PtMsgStreamReader();
                    reader.obj = this;
                    reader.Load(stream);
                }
            }
        }
    }

    /**
     * 心跳
     */
    public static class PtExecHeart extends PtExecBase.PtSessionRequest {
        @Override
        public void SetRequestValue(MsgRequest request) {
            super.SetRequestValue(request);
            request.RequestType = IM.cs_User_TcpHeart;
            request.RequestParam = IM.getHeartParam();
        }

        @Override
        public void ProcResponse(MsgResponse response) {
            super.ProcResponse(response);
            // A result code of 0 is reported as 3 after a heartbeat. Every other code passes
            // through unchanged.
            if (ResultCode == 0)
                ResultCode = 3;
        }

    }

    public static class PtExecUdpHeart extends PtExecBase.PtUdpSessionRequestObj {

        @Override
        public void SetRequestValue(MsgRequest request) {
            super.SetRequestValue(request);
            request.RequestType = IM.cs_User_UdpHeart;
            request.RequestParam = IM.getHeartParam();
        }

        @Override
        public void ProcResponse(MsgResponse response) {
            super.ProcResponse(response);
            // Same result-code rewrite as the TCP heartbeat, here for the UDP session request.
            if (ResultCode == 0)
                ResultCode = 3;
        }
    }

    /**
     * 发送消息
     */
    public static class PtExecSendMsg extends PtExecBase.PtSessionRequest {
        public String toRealName;
        public String toUserName;
        public String msg;
        public int msgChatDataType;
        public int icon;

        /**
         * When set and its flags are 0, this stored message is resent: its wp and msg replace
         * msgChatDataType and msg.
         */
        public PtChatData.MsgRec remsg;
        /**
         * Reset on every SetRequestValue. For a new file message it ends as the value of the
         * 4-character prefix, and for a resend as the file's byte length.
         */
        public int chatDataSize;
        public String nick;

        @Override
        public void SetRequestValue(MsgRequest request) {
            super.SetRequestValue(request);
            chatDataSize = 0;
            request.RequestType = IM.cs_User_SendMsg;
            // Without an explicit nick, the session's UserName is sent as the sender name.
            if (nick == null)
                nick = UserName;
            boolean isRemsg = remsg != null && remsg.flags == 0;
            if (isRemsg) {

                msgChatDataType = remsg.wp;
                msg = remsg.msg;
            }
            // Text types 0 and 5 send five CRLF-separated lines: sender, receiver, type, icon and
            // the GB2312 text in Base64.
            if (msgChatDataType == 0 || msgChatDataType == 5)//简单文本
            {
                request.RequestParam = nick + "\r\n" + toUserName + "\r\n" + msgChatDataType + "\r\n" + icon +
                        "\r\n" + Base64.StrToBase64(msg, "GB2312");

            } else if (msgChatDataType < 3) {
                String t;
                if (isRemsg)
                    t = MCommon.shortToHex(remsg.lp, 4);
                else {
                    t = msg.substring(0, 4);
                    msg = msg.substring(4);
                }

                // When the file is absent, RequestType is set to 0 in place of the send type.
                if (msg != null && MCommon.existsFile(msg)) {
                    FileInputStream in;
                    try {
                        in = new FileInputStream(msg);

                        try {
                            chatDataSize = (int) in.getChannel().size();

                            // The payload is the 4 prefix bytes followed by the whole file, sent
                            // in Base64 as the fifth line.
                            byte[] buffer = new byte[chatDataSize + 4];
                            System.arraycopy(t.getBytes(), 0, buffer, 0, 4);
                            in.read(buffer, 4, chatDataSize);
                            if (!isRemsg)
                                chatDataSize = MCommon.hexToInt(t, 0);
                            //发送指定格式
                            request.RequestParam = nick + "\r\n" + toUserName + "\r\n" + msgChatDataType + "\r\n" + icon + "\r\n"
                                    + Base64.encode(buffer);

                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        request.RequestType = 0;
                    }

                } else
                    request.RequestType = 0;

            }
        }
    }

    /**
     * Fetches users near lat and lng a page at a time from startindex. Results go into data, which
     * the caller must supply, and into the shared contact and chat stores.
     */
    public static class PtExecNearUser extends PtExecBase.PtSessionRequest {
        /**
         * A negative startindex is reset to 0 first. There is more to fetch when the server's
         * total exceeds the items seen so far. For example, startindex 20 with 20 items and
         * listcount 55 gives 55 > 40, so true. Plain-array replies set maxSize to 0, so they never
         * report more.
         */
        public boolean extisMore() {
            if (startindex < 0) {
                startindex = 0;
            }
            return IsOK && data != null && maxSize > startindex + data.size();
        }

        public ArrayList<PtFirendListBase.FriendItem> data;
        public double lat, lng;
        public int flags;
        public int startindex = 0; // 开始搜索的index
        private int maxSize = 0;

        /**
         * The cache file name depends on flags and the requesting user. Flags 1 and user "abc"
         * give "nearuser_1abc.cache".
         */
        @Override
        public String getCacheKey(MsgRequest req) {
            return req == null ? null : "nearuser_" + String.valueOf(flags) + req.User + ".cache";
        }

        @Override
        public void SetRequestValue(MsgRequest request) {
            super.SetRequestValue(request);
            request.RequestType = IM.cs_Phone_GetNearUser;
            JSONObject json = new JSONObject();
            json.put("lat", lat);
            json.put("lng", lng);
            // "index" and "ver" are always 0. The page position is sent as "i".
            json.put("index", 0);
            json.put("ver", 0);
            json.put("f", flags);
            json.put("i", startindex);
            request.RequestParam = json.toJSONString();
        }

        @Override
        public void ProcResponse(MsgResponse response) {
            super.ProcResponse(response);
            // A null data list means the reply is not parsed at all. Otherwise the list is cleared
            // first, so it only ever holds the current page.
            if (IsOK && data != null) {
                data.clear();
                if (response.ResultContent == null || response.ResultContent.length() == 0)
                    return;
                long t1 = System.currentTimeMillis();
                JSONArray jsonList = null;
                try {
                    // A reply starting with '[' is a bare user array. Any other reply is an object
                    // whose "list" holds the users and whose "listcount" holds the total.
                    if (response.ResultContent.charAt(0) == '[') {
                        jsonList = JSONArray.parseArray(response.ResultContent);
                        maxSize = 0;
                    } else {
                        JSONObject datas = JSONObject.parseObject(response.ResultContent);
                        if (datas != null) {
                            jsonList = datas.getJSONArray("list");
                            maxSize = datas.getIntValue("listcount");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (jsonList != null) {
                    int listsize = jsonList.size();
                    for (int i = 0; i < listsize; i++) {
                        JSONObject json = jsonList.getJSONObject(i);
                        if (json != null) {
                            PtFirendListBase.FriendItem item = new PtFirendListBase.FriendItem();
                            item.name = json.getString("uname");
                            item.usertype = json.getIntValue("utype");
                            // A negative user type is stored as 0.
                            if (item.usertype < 0) {
                                item.usertype = 0;
                            }
                            item.icon = json.getIntValue("icon");
                            item.city = YDTCity.getCityName(json.getIntValue("city"));
                            item.lat = json.getDoubleValue("lat");
                            item.lng = json.getDoubleValue("lng");
                            item.lbscity = json.getIntValue("lbscity");
                            item.lasttime = DateHelper.StrToDateLong(json.getString("time"),
                                    "yyyy-MM-dd kk:mm:ss");
                            item.distance = json.getIntValue("distance");
                            item.realName = json.getString("name");
                            item.corpName = json.getString("corp");
                            item.phone = json.getString("phone");
                            item.tel = json.getString("tel");
                            item.path = json.getString("path");
                            item.line = json.getString("line");
                            item.level = json.getIntValue("level");
                            item.carNo = json.getString("carno");
                            item.carLength = json.getDoubleValue("carlen");
                            item.carTonnage = json.getDoubleValue("cardw");
                            item.empty = json.getBooleanValue("empty");
                            item.carType = json.getString("cartype");
                            // 取消一些不好的数据
                            if (item.realName != null && item.realName.length() > 0) {
                                for (int dddd = 0; dddd < item.realName.length(); dddd++) {
                                    char chh = item.realName.charAt(dddd);
                                    if (((chh >= '0') && (chh <= '9')) || ((chh >= 'a') && (chh <= 'z'))
                                            || ((chh >= 'A') && (chh <= 'Z'))) {
                                        item.realName = null;
                                        break;
                                    }
                                }
                            }
                            data.add(item);
                            // Only live replies update the shared contact list and the chat
                            // store's names. Items read from the cache skip these updates.
                            if (!isCacheData()) {
                                if (PtFirendList.LinkMan != null)
                                    PtFirendList.LinkMan.addUserInfo(item, false, true);
                                if (PtChatData.chat != null)
                                    PtChatData.chat.updateUserName(item.icon, item.name, item.realName);
                            }
                        }
                    }
                }
                t1 = System.currentTimeMillis() - t1;
                MLog.d(this.getClass().getName(), String.format("FastJson data: %d, time: %dms",
                        jsonList == null ? 0 : jsonList.size(), t1));
            }
            // An empty or missing result turns off writing this reply to the cache.
            if (data == null || data.size() == 0)
                isCacheWrite = false;
        }
    }
}
