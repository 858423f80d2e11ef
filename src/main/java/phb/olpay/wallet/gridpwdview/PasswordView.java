package phb.olpay.wallet.gridpwdview;

/**
 * 密码输入接口类
 */
interface PasswordView {

    /**
     * 设置密码类型
     */
    void setPasswordType(PasswordType passwordType);

    /**
     * 设置密码是否可显示
     */
    void setPasswordVisibility(boolean visible);

    /**
     * 设置密码变化监听事件
     */
    void setOnPasswordChangedListener(GridPasswordView.OnPasswordChangedListener onPasswordChangedListener);

    /**
     * 清空密码
     */
    void clearPassword();

    /**
     * 设置密码
     */
    void setPassword(String password);

    /**
     * 获取密码字符串
     */
    String getPassWord();

    /**
     * 切换密码显示状态
     */
    void togglePasswordVisibility();

}
