/*
 * Login page. It checks that both fields are filled, saves whether the all or my view was chosen,
 * and posts the username and password. On success it stores the returned token, ids and names,
 * then opens WaiterMainAty. The button is disabled while a request runs and enabled again on any
 * reply, so repeated taps cannot send duplicate logins.
 */
package com.renmevo.waiter.activity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.renmevo.waiter.R;
import com.renmevo.waiter.constant.Constant;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.SharedTools;

/**
 * 登录
 */
public class LoginAty extends BaseAty {

	private EditText login_merchant_name, login_merchant_password;
	private RadioButton all_info;
	private Button login_btn_login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.aty_login);
		setTitleVisibility(View.GONE);
		login_merchant_name = (EditText) findViewById(R.id.login_merchant_name);
		login_merchant_password = (EditText) findViewById(R.id.login_merchant_password);
		all_info = (RadioButton) findViewById(R.id.all_info);
		login_btn_login = (Button) findViewById(R.id.login_btn_login);
		// Prefills the username saved by the last successful login.
		login_merchant_name.setText(SharedTools.getUsername(this));
		setOnclick(login_btn_login);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn_login:
			// The username is trimmed but the password is sent as typed, so leading or trailing
			// spaces in a password still count.
			String username = login_merchant_name.getText().toString().trim();
			String password = login_merchant_password.getText().toString();
			if (username.length() == 0 || password.length() == 0) {
				showToast("请输入用户名和密码");
				break;
			}
			// The all/my choice is saved before the request, so it is kept even if the login
			// fails.
			SharedTools.saveInfoState(all_info.isChecked() ? "all" : "my", this);
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", username);
			params.put("password", password);
			requestData(1001, POST, Constant.LOGIN, params);
			login_btn_login.setEnabled(false);
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	public void handleMsg(Message msg) {
		String json = msg.getData().getString("json");
		// Enabled again first, so every return path, including the parse failure below, leaves the
		// button usable.
		login_btn_login.setEnabled(true);
		try {
			JSONObject obj = new JSONObject(json);
			if (!JsonTools.stateJson(json, this)) {
				showToast(obj.optString("message", "登录失败"));
				return;
			}
			// getString throws if token, waiter_id, shop_id, shop_name or name is missing, so such
			// a reply shows the failure toast and stays on this page; values saved before the
			// missing key remain saved.
			SharedTools.saveToken(obj.getString("token"), this);
			SharedTools.saveWaiterId(obj.getString("waiter_id"), this);
			SharedTools.saveShopId(obj.getString("shop_id"), this);
			SharedTools.saveShopName(obj.getString("shop_name"), this);
			SharedTools.saveWaiterName(obj.getString("name"), this);
			// optString falls back to the trimmed text of the field when the reply has no
			// username.
			SharedTools.saveUsername(obj.optString("username", login_merchant_name.getText().toString().trim()), this);
			// the password is not kept on the device, only the username that prefills the field
			startActivity(new Intent(this, WaiterMainAty.class));
			finish();
		} catch (JSONException e) {
			showToast("登录失败");
		}
	}
}
