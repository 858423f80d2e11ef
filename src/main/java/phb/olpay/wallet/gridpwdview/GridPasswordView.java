/*
 * The typed password lives in one input field and is drawn into a row of cells: every edit runs
 * updateCells and then tells the listener, and setPasswordVisibility only redraws the cells from
 * the stored text. The constructor reads the style attributes before initView, because the filter
 * length, colours and cell count are built from them, and sets the input type last, once inputView
 * exists.
 */
package phb.olpay.wallet.gridpwdview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;

/**
 * A row of boxes for a fixed-length password (the wallet's 6-digit pay password). The typed text
 * lives in the input field "inputView", whose own text is not shown; each box of the row
 * "layRoot" shows one character, or the cover character while the password is hidden. Both come
 * from layout ui_olpay_wallet_gridpwdview_view; the boxes and the lines between them come from
 * ui_olpay_wallet_gridpwdview_textview and ui_olpay_wallet_gridpwdview_divider.
 */
public class GridPasswordView extends FrameLayout implements PasswordView {

	/**
	 * 密码变化监听
	 */
	public interface OnPasswordChangedListener {
		/**
		 * Called on every change, with the text typed so far.
		 */
		void onTextChanged(String psw);

		/**
		 * Called once every box is filled.
		 */
		void onInputFinish(String psw);
	}

	private int textColor;
	private float textSize;
	private int lineColor;
	private int gridColor;
	private int lineWidth;
	/**
	 * Sets both the input field's length cap and the number of cells; it is fixed once initView
	 * has built the row.
	 */
	private int passwordLength;
	private String passwordTransformation;
	private boolean passwordVisible = false;

	private EditText inputView;
	private TextView[] cells;
	private OnPasswordChangedListener onPasswordChangedListener;

	public GridPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.GridPasswordView);
		textColor = arr.getColor(R.styleable.GridPasswordView_textColor, Color.BLACK);
		// The default is 16 sp turned into pixels here, which is why each cell later sets its size
		// in pixel units.
		textSize = arr.getDimension(R.styleable.GridPasswordView_textSize,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
		lineColor = arr.getColor(R.styleable.GridPasswordView_lineColor, Color.GRAY);
		gridColor = arr.getColor(R.styleable.GridPasswordView_gridColor, Color.WHITE);
		// The default border is the display density rounded down, at least 1 pixel: density 2.75
		// gives 2 pixels, 0.75 gives 1.
		lineWidth = arr.getDimensionPixelSize(R.styleable.GridPasswordView_lineWidth,
				Math.max(1, (int) getResources().getDisplayMetrics().density));
		passwordLength = arr.getInt(R.styleable.GridPasswordView_passwordLength, 6);
		passwordTransformation = arr.getString(R.styleable.GridPasswordView_passwordTransformation);
		if (passwordTransformation == null || passwordTransformation.length() == 0)
			passwordTransformation = "●";
		int type = arr.getInt(R.styleable.GridPasswordView_passwordType, 0);
		arr.recycle();

		initView(context);
		PasswordType[] types = PasswordType.values();
		// The attribute is an index into PasswordType's constants; a value outside them falls back
		// to NUMBER.
		setPasswordType(type >= 0 && type < types.length ? types[type] : PasswordType.NUMBER);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.ui_olpay_wallet_gridpwdview_view, this, true);
		inputView = (EditText) findViewById(R.id.inputView);
		LinearLayout layRoot = (LinearLayout) findViewById(R.id.layRoot);

		// The input field keeps the whole password; it only takes keys, the boxes show the text.
		inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(passwordLength) });
		inputView.setCursorVisible(false);
		inputView.setTextColor(Color.TRANSPARENT);
		inputView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The cells are redrawn before the listener runs, so a listener that reads
				// getPassWord or the cells sees the new state.
				updateCells();
				if (onPasswordChangedListener != null) {
					String psw = s.toString();
					onPasswordChangedListener.onTextChanged(psw);
					// Fires when the text reaches full length, e.g. the sixth digit of a 6-cell
					// row; the length filter keeps the text from growing further, so it fires
					// again only after a deletion and a new character, or after setPassword with
					// full-length text.
					if (psw.length() == passwordLength)
						onPasswordChangedListener.onInputFinish(psw);
				}
			}
		});

		GradientDrawable bk = new GradientDrawable();
		bk.setColor(gridColor);
		bk.setStroke(lineWidth, lineColor);
		layRoot.setBackgroundDrawable(bk);
		// The stroke draws the outer border, and padding of the same width keeps the cells inside
		// it rather than over it.
		layRoot.setPadding(lineWidth, lineWidth, lineWidth, lineWidth);

		cells = new TextView[passwordLength];
		for (int i = 0; i < passwordLength; i++) {
			// Dividers go only between cells, so n cells get n - 1 dividers, each lineWidth wide.
			if (i > 0) {
				View divider = inflater.inflate(R.layout.ui_olpay_wallet_gridpwdview_divider, layRoot, false);
				divider.setBackgroundColor(lineColor);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lineWidth,
						LinearLayout.LayoutParams.MATCH_PARENT);
				layRoot.addView(divider, lp);
			}
			TextView cell = (TextView) inflater.inflate(R.layout.ui_olpay_wallet_gridpwdview_textview, layRoot, false);
			cell.setTextColor(textColor);
			cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// Zero width with weight 1 shares the row's remaining width equally among the cells.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			layRoot.addView(cell, lp);
			cells[i] = cell;
		}

		// A tap anywhere on the row brings up the keyboard for the input field.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inputView.requestFocus();
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	private void updateCells() {
		String psw = getPassWord();
		for (int i = 0; i < cells.length; i++) {
			// Each cell shows its character, the cover character while hidden, or nothing past the
			// typed length: "12" hidden in six cells shows two covers and four empty cells.
			if (i < psw.length())
				cells[i].setText(passwordVisible ? String.valueOf(psw.charAt(i)) : passwordTransformation);
			else
				cells[i].setText("");
		}
	}

	@Override
	public void setPasswordType(PasswordType passwordType) {
		int inputType;
		switch (passwordType) {
		case TEXT:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			break;
		case TEXTVISIBLE:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			break;
		case TEXTWEB:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
			break;
		// NUMBER, and any type not listed above, gets a numeric password keyboard.
		default:
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			break;
		}
		inputView.setInputType(inputType);
	}

	@Override
	public void setPasswordVisibility(boolean visible) {
		// Only changes what the cells show; the input type and the keyboard stay as they are.
		passwordVisible = visible;
		updateCells();
	}

	@Override
	public void setOnPasswordChangedListener(OnPasswordChangedListener onPasswordChangedListener) {
		// One listener at a time; null stops the callbacks.
		this.onPasswordChangedListener = onPasswordChangedListener;
	}

	@Override
	public void clearPassword() {
		// Goes through the text watcher, so the listener gets onTextChanged with an empty string.
		inputView.setText("");
	}

	@Override
	public void setPassword(String password) {
		if (password == null)
			password = "";
		// Longer text is cut to the cell count, e.g. "1234567" becomes "123456" in a 6-cell row,
		// which then reports onInputFinish.
		if (password.length() > passwordLength)
			password = password.substring(0, passwordLength);
		inputView.setText(password);
	}

	@Override
	public String getPassWord() {
		return inputView.getText().toString();
	}

	@Override
	public void togglePasswordVisibility() {
		setPasswordVisibility(!passwordVisible);
	}
}
