package nortador.im.resp;

import nortador.frame.PtExecBase;

/**
 * 响应事件基类.
 *
 */
public class PtExecResqEventBase extends PtExecBase.PtSessionRequest {
    /**
     * 响应用户.
     */
    public String user;

    /**
     * 是否接受Ture是 False否.
     */
    public boolean accept;
}
