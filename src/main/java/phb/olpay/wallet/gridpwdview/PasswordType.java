package phb.olpay.wallet.gridpwdview;

/**
 * 密码输入类型
 */
public enum PasswordType {
    /**
     * 数字类型
     */
    NUMBER,
    /**
     * 文本类型
     */
    TEXT,
    /**
     * 可见类型
     */
    TEXTVISIBLE,
    /**
     * 网页文本格式
     */
    TEXTWEB
}
