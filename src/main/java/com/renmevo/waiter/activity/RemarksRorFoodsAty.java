/*
 * Edits the remark of one dish: shows the remarksForFood text, and on submit returns the edited
 * text as remarksForfoods along with the caller's remarksPosition, which is -1 when the caller
 * sent none, so the caller can tell which row to update.
 */
package com.renmevo.waiter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renmevo.waiter.R;

/**
 * 菜品备注：带着remarksForFood进来，确定后把remarksForfoods和remarksPosition交回
 */
public class RemarksRorFoodsAty extends BaseAty {

	private EditText et_remarks_for_foods;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.aty_remarks_foods);
		setTitle("备注");
		et_remarks_for_foods = (EditText) findViewById(R.id.et_remarks_for_foods);
		et_remarks_for_foods.setText(getIntent().getStringExtra("remarksForFood"));
		setOnclick((Button) findViewById(R.id.submit_remarks));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.submit_remarks) {
			Intent data = new Intent();
			data.putExtra("remarksForfoods", et_remarks_for_foods.getText().toString());
			data.putExtra("remarksPosition", getIntent().getIntExtra("remarksPosition", -1));
			setResult(RESULT_OK, data);
			finish();
		} else {
			super.onClick(v);
		}
	}
}
