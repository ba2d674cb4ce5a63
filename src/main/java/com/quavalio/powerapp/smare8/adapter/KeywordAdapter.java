package com.quavalio.powerapp.smare8.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.quavalio.powerapp.smare8.KeywordActivity;
import com.quavalio.powerapp.smare8.R;

import java.util.ArrayList;

/**
 * Rows of the keyword alerts list. The context must be the KeywordActivity, which shows the
 * count and removes the keyword when a row's delete button is tapped.
 */
public class KeywordAdapter extends ArrayAdapter<String> {

	private int layout;
	
	/** While false, the rows' delete buttons are disabled. */
	private boolean keywordAlimOn = false;
	
	public KeywordAdapter(Context context, int layout, ArrayList<String> list) {
		super(context, layout, list);
		this.layout = layout;
		
		// KeywordActivity builds the adapter after finding its count view, so "(n / 10)" shows
		// from the start even when no keywords are stored.
		((KeywordActivity) context).updateKeywordCount(list.size());
	}
	
	/*
	 * 키워드 목록 교체 (null 이면 키워드 없음)
	 */
	public void setKeywords(ArrayList<String> list) {
		// The list handed to the constructor is the one ArrayAdapter shows, so it is refilled
		// rather than replaced.
		clear();
		if(list != null) {
			addAll(list);
		}
		
		//키워드 갯수 표시
		((KeywordActivity) getContext()).updateKeywordCount(getCount());
	}
	
	public int getKeywordCount() {
		return getCount();
	}
	
	/*
	 * 알림설정 on/off 에 따라 삭제버튼 활성화
	 */
	public void setKeywordAlimOn(boolean flag) {
		keywordAlimOn = flag;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if(row == null) {
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		
		//키워드
		TextView keywordText = (TextView) row.findViewById(R.id.keywordRow_tvKeyword);
		keywordText.setText(getItem(position));
		
		//삭제버튼
		Button deleteButton = (Button) row.findViewById(R.id.keywordRow_btnDelete);
		deleteButton.setEnabled(keywordAlimOn);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((KeywordActivity) getContext()).removeKeyword(position);
			}
		});
		
		return row;
	}
}
