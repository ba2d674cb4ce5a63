/*
 * Lets the user manage notification keywords, up to 10 of them, and switch keyword alerts on or
 * off. The keywords are kept in PrefManager as one comma-joined string under "PREF_ALIM_KEYWORD",
 * and the switch is kept as "on" or "off" under "PREF_ALIM_KEYWORD_TOGGLE". onCreate builds the
 * views, restores the toggle, then fills the adapter from the stored string. Typed text is checked
 * on each change for special characters and for the 15-character mark. Both the Done key and the
 * add button run validateKeyword, then addKeyword, then hideKeyboard. Every add or remove rewrites
 * the stored string and reloads the adapter from it, so the list always mirrors storage.
 */
package com.quavalio.powerapp.smare8;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.powerapp.smare8.adapter.KeywordAdapter;
import com.quavalio.powerapp.smare8.util.FontUtil;
import com.quavalio.powerapp.smare8.util.PrefManager;

import java.util.ArrayList;

public class KeywordActivity extends Activity implements View.OnClickListener{

	private Context context;
	
	private PrefManager prefs;
	
	private TextView closeText;//닫기
	private ImageView toggleButton;//토글버튼
	private TextView keywordCountView;// 키워드수
	private EditText keywordInput;//입력창
	private ImageView addButton;//추가버튼
	private ListView keywordList;//리스트
	private KeywordAdapter keywordAdapter;//어댑터
	
	/**
	 * Mirrors the toggle. It gates the input field and the add button, and it is handed to the
	 * adapter.
	 */
	private boolean keywordAlimOn = false;	//키워드 알림수신 동의 에 따라
	/**
	 * Keeps the length dialog to one showing per approach to 15 characters. It is cleared again
	 * once the text is shorter than 15.
	 */
	private boolean limitWarningShown = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_keyword);
		context = this;
		
		prefs = new PrefManager(context);
		
		initViews();
		
		//타이틀에 font에 적용
		applyTitleFont();
	
		// Must run after initViews, because it uses toggleButton and keywordAdapter, which
		// initViews creates.
		loadToggleState();
	
		
		ArrayList<String> keywordAry = loadKeywords();
		// loadKeywords gives null when nothing is stored, so the adapter keeps the empty list it
		// was built with.
		if(keywordAry != null) {
			keywordAdapter.setKeywords(keywordAry);
			keywordAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A field initializer runs before onCreate, so this list already exists when initViews hands
	 * it to the adapter.
	 */
	private ArrayList<String> keywords = new ArrayList<String>();
	
	/*
	 * views 초기화
	 */
	private void initViews() {
		
		//닫기
		closeText = (TextView) findViewById(R.id.keywordActivity_tvClose);
		closeText.setOnClickListener(this);
		
		
		//토글버튼
		toggleButton = (ImageView) findViewById(R.id.keywordActivity_btnOnOffToggle);
		toggleButton.setOnClickListener(this);		
	
		
		//키워드 수 표시
		keywordCountView = (TextView) findViewById(R.id.keywordActivity_tvKeywordNum);
		
		
		//입력창
		keywordInput  = (EditText) findViewById(R.id.keywordActivity_etInputKeyword);
		keywordInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Also runs when the special-character dialog's OK button calls setText. The
				// cleaned text it sets holds none of the listed characters, so no second dialog
				// opens.
				checkSpecialChars(s.toString());
				
				
				
				if(s.length()<15)  limitWarningShown = false;
				
				// Fires only at exactly 15. Typing the 15th character shows the dialog once; a
				// 16th character has length 16 and does not match.
				if(s.length() == 15)
				{
					if(!limitWarningShown)
					{
						limitWarningShown = true;
						
						/**웹뷰 커스텀 다이얼로그를 사용**/
						final Dialog dialog = new Dialog(context);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.webview_custom_dialog);
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						
						Button alimPush_dialog_okBtn = (Button)dialog.findViewById(R.id.alimPush_dialog_okBtn);
						
						TextView message = (TextView) dialog.findViewById(R.id.alimPush_dialog_message);
						message.setMovementMethod(new ScrollingMovementMethod());
						String InputKeyWord = "한글,영문,숫자 포함 최대 입력가능 글자는 "+String.valueOf(15)+" 자 입니다.";
						message.setText(InputKeyWord);
						dialog.setCancelable(false);
						//화면 가로 길이 설정 80%

						WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
						WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
						Point size = new Point();
						int width = 0;

						// Newer APIs read the display size into a Point, and older ones fall back
						// to the deprecated getWidth.
						if(Build.VERSION.SDK_INT > 11){
							windowManager.getDefaultDisplay().getSize(size);
							width = size.x;
						}
						else{
							Display display = windowManager.getDefaultDisplay(); 
							width = display.getWidth();  // deprecated
						}

						// The dialog is 80% of the screen width and the message is 80% of that. A
						// 1080 px screen gives 864 for the dialog and (int)691.2 = 691 for the
						// message.
						params.width = (int) (width*0.8);
						message.setWidth((int)(params.width*0.8));

						dialog.show();
						alimPush_dialog_okBtn.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is consumed. It returns true even when validation fails, so
				// the text stays in place for correction.
				if (EditorInfo.IME_ACTION_DONE == actionId) {
					//입력값 체크
					String addKeyWord = keywordInput.getText().toString();
					if(validateKeyword(addKeyWord)) {
						//키워드 추가
						addKeyword(addKeyWord);
						
						//키보드 감추기
						hideKeyboard();
					}
					return true;
				} else { return false; }
			}
		});
		
		//추가버튼
		addButton = (ImageView) findViewById(R.id.keywordActivity_btnKeywordAdd);
		addButton.setOnClickListener(this);
		
		
		
		//리스트
		keywordList  = (ListView) findViewById(R.id.keywordActivity_lvKeyword);
		// The adapter is built on the shared keywords list. Later data comes in through
		// setKeywords.
		keywordAdapter = new KeywordAdapter(context, R.layout.activity_keyword_row, keywords);
		keywordList.setAdapter(keywordAdapter);
		
	}
	
	/**
	 * Changes only focusability and clickability, not setEnabled, so the field stays drawn as
	 * normal when the toggle is off.
	 */
	private void setInputEnabled(boolean flag) {
		keywordInput.setFocusable(flag);
		keywordInput.setClickable(flag);
		keywordInput.setFocusableInTouchMode(flag);
	}
	
	
	/**
	 * Compares each character with the list, in order. At the first match it shows one dialog and
	 * breaks out of both loops, so text with several special characters still opens one dialog.
	 * The repeated entries in the list do no harm.
	 */
	private void checkSpecialChars(final String str)
	{
		String[] specialChars = new String[] { " ",".","?","/","~","!",
				"@","#","$","%","^","&","*","(",")","_",
				"+","-","=","|","}","]","{","[","\"","'",":",";",
				"<",",",">",".","?","/" };

		boolean specialCharsMatched = false;
		int len = specialChars.length;
		int keywordlen = str.length();

		for (int i = 0; i < keywordlen; i++) {
			String keyword_index = String.valueOf(str
					.charAt(i));
			for (int j = 0; j < len; j++) {
				if (keyword_index.equals(specialChars[j])) {

					/**웹뷰 커스텀 다이얼로그를 사용**/
					final Dialog dialog = new Dialog(this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.webview_custom_dialog);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					
					final Button alimPush_dialog_okBtn = (Button)dialog.findViewById(R.id.alimPush_dialog_okBtn);
					alimPush_dialog_okBtn.setText(android.R.string.ok);
					
					final TextView message2 = (TextView) dialog.findViewById(R.id.alimPush_dialog_message);
					message2.setMovementMethod(new ScrollingMovementMethod());
					String InputKeyWord = "특수문자 및 공백문자는 포함될 수 없습니다.";
					message2.setText(InputKeyWord);
					dialog.setCancelable(false);
					//화면 가로 길이 설정 80%

					WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
					WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
					Point size = new Point();
					int width = 0;

					if(Build.VERSION.SDK_INT > 11){
						windowManager.getDefaultDisplay().getSize(size);
						width = size.x;
					}
					else{
						Display display = windowManager.getDefaultDisplay(); 
						width = display.getWidth();  // deprecated
					}

					params.width = (int) (width*0.8);
					message2.setWidth((int)(params.width*0.8));

					dialog.show();
					alimPush_dialog_okBtn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) {
							// Uses str as captured when the dialog opened. It keeps only Hangul
							// syllables, ASCII letters and digits, and whitespace, then drops
							// spaces, and trim removes any other whitespace at the ends. For
							// example, "ab c!" becomes "abc".
							String editText = str.replaceAll("[^가-힣xfe0-9a-zA-Z\\s]","");
							editText = editText.replace(" ","");
							editText = editText.trim();
							
							
							keywordInput.setText(editText);
							// Puts the cursor at the end of the cleaned text.
							keywordInput.setSelection(keywordInput.length());
							dialog.dismiss();
						}
					});
					
					specialCharsMatched = true;
					break;
				}
			}
			
			if(specialCharsMatched == true)
				break;
		}
	}
	
	/**
	 * Returns true only for text that is non-empty, has no space and fits the allowed set. It
	 * shows a toast for each rejection: a long one for empty text and short ones otherwise. For
	 * example, "abc1" passes, "a b" fails the space scan and "a-b" fails the pattern.
	 */
	private boolean validateKeyword(String word) {
		
		Toast toast = null;
		
		if(word.length()  == 0) {
			toast = Toast.makeText(context, getString(R.string.inputAddKeyword_txt), Toast.LENGTH_LONG);
			toast.show();
			return false;
		} else {
			
			final String delimiter = " ";
			boolean hasDelimiter = false;
			int strLen = word.length();
			
			for(int i=0; i<strLen; i++){
				if(word.charAt(i) == delimiter.charAt(0)){
					hasDelimiter = true;
					break;
				}
			}
			
			if(hasDelimiter){
				toast = Toast.makeText(context, getString(R.string.nonIncludeSpecialCh_txt), Toast.LENGTH_SHORT);
				toast.show();
				return false;
			}else{
				// Allows digits, ASCII letters, Hangul jamo and Hangul syllables. The * would
				// accept empty text, but empty text was already rejected above.
				if(word.matches("[0-9a-zA-Zㄱ-ㅎㅏ-ㅣ가-힣]*")) {
					return true;
				} else {
					toast = Toast.makeText(context, getString(R.string.nonIncludeSpecialCh_txt), Toast.LENGTH_SHORT);
					toast.show();
					return false;
				}
			}
		}
	}
	
	/*
	 * 타이틀에 font 적용
	 */
	private void applyTitleFont() {
		Typeface tface = FontUtil.getTypeface(this, FontUtil.FontType.TITLE_FONT);
		closeText.setTypeface(tface);
	}
	
	/* PREF_ALIM_KEYWORD_TOGGLE( 값 : "on" or "off" )
	 * on : 알림설정 켜짐
	 * off : 알림설정 꺼짐
	 */
	private void loadToggleState() {
		// A missing value counts as off. Any value other than "on" or "off" matches neither
		// branch, so the tag and keywordAlimOn are left as they were.
		String alimToggle = prefs.getString("PREF_ALIM_KEYWORD_TOGGLE", null);
		
		if(alimToggle == null || alimToggle.equals("off")) {
			//off
			toggleButton.setBackgroundResource(R.drawable.toggle_off);
			toggleButton.setTag("off");
			keywordAlimOn = false;
		} else if(alimToggle.equals("on")) {
			//on
			toggleButton.setBackgroundResource(R.drawable.toggle_on);
			toggleButton.setTag("on");
			keywordAlimOn = true;
		}
		
		//필드 활성화 on/off
		setInputEnabled(keywordAlimOn);
		
		//리스트 버튼 상태 활성화 on/off
		keywordAdapter.setKeywordAlimOn(keywordAlimOn);
	}
	
	/*
	 * 설정된 키워드 가져오기
	 */
	public ArrayList<String> loadKeywords() {
		
		// The keywords are stored comma-joined, for example "a,b" splits to [a, b]. null means
		// that none are stored.
		String alimKeywords = prefs.getString("PREF_ALIM_KEYWORD", null);
		
		//설정된 키워드가 없다면
		if(alimKeywords == null) {
			return null;
		} else {
			
			ArrayList<String> arr = new ArrayList<String>();
			String[] ary = alimKeywords.split(",");
			
			for(String keyword : ary) {
				arr.add(keyword);
			}
			
			return arr;
		}
	}
	
	/*
	 * 선택한 번지의 키워드 삭제
	 */
	public void removeKeyword(int num) {
		
		//1. 저장된 키워드를 가져와서 삭제해야할 번지를 삭제함
		ArrayList<String> removeKeywordAry = loadKeywords();
		
		String newKeyworwdString = "";
		if(removeKeywordAry != null) {
			removeKeywordAry.remove(num);
			int arySize = removeKeywordAry.size();
			if(arySize != 0) {
				for(int i=0; i<arySize; i++) {
					newKeyworwdString += removeKeywordAry.get(i);
					if(i != (arySize-1))
						newKeyworwdString += ",";
				}
			} else {
				//키워드가 하나도 없음
				newKeyworwdString = null;
			}
		}
		
		//2. 처리된 내용을 다시 set
		prefs.putString("PREF_ALIM_KEYWORD", newKeyworwdString);
		
		//3. 최신 데이터로 다시 갱신
		keywordAdapter.setKeywords(loadKeywords());
		// Redraws the list with the reloaded keywords.
		keywordAdapter.notifyDataSetChanged();
		
		
	}
	
	/*
	 * 키워드 추가
	 */
	public void addKeyword(String addKeywordString) {
		
		// The count comes from the adapter, not from storage. Only a count of exactly 10 blocks
		// the add.
		int keywordAryCount = keywordAdapter.getKeywordCount();
		
		if(keywordAryCount == 10){
			Toast.makeText(context, "등록 가능한 키워드의 갯수는 10개 입니다.", Toast.LENGTH_LONG).show();
			return;
		}
		
		String existingKeyword = prefs.getString("PREF_ALIM_KEYWORD", null);
		// When nothing is stored, the new word alone becomes the stored string.
		if(existingKeyword != null) {

			ArrayList<String> ary = loadKeywords();
			int len = ary.size();
			for(int i=0; i<len; i++){
				String prevKeyword = ary.get(i);
				// The duplicate check is an exact, case-sensitive match, so "Abc" and "abc" can
				// both be stored.
				if(prevKeyword.equals(addKeywordString)){
					//중복된 키워드가 있음
					Toast.makeText(context, getString(R.string.nonAddDuplicateKeyword_txt), Toast.LENGTH_SHORT).show();
					return;
				}
			}			
			
			// The new word is appended to the stored string, for example "a,b" plus "c" gives
			// "a,b,c".
			addKeywordString = existingKeyword + "," + addKeywordString;
		}
		//추가된 내용으로 다시 저장
		prefs.putString("PREF_ALIM_KEYWORD", addKeywordString);
		
		//최신 데이터로 다시 갱신
		keywordAdapter.setKeywords(loadKeywords());
		keywordAdapter.notifyDataSetChanged();
		
		// Ends any pending IME composition before the field is emptied.
		keywordInput.clearComposingText();
		keywordInput.setText("");
		
	}
	
	/*
	 * 키워드 등록 후 키보드 감추기
	 */
	public void hideKeyboard() {
		// Hides the soft keyboard for the input's window. It then makes the root layout focusable
		// and gives it focus, so the input field loses focus.
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);
		
		((LinearLayout)findViewById(R.id.keywordActivity_rootLayout)).setFocusable(true);
		((LinearLayout)findViewById(R.id.keywordActivity_rootLayout)).setFocusableInTouchMode(true);
		((LinearLayout)findViewById(R.id.keywordActivity_rootLayout)).requestFocus();
	}
	
	/*
	 * 키워드 갯수 표시
	 */
	public void updateKeywordCount(int num) {
		
		// For example, num 3 shows "(3 / 10)".
		String keywordTotalCount = "(" + String.valueOf(num) + " / " + "10)";
		keywordCountView.setText(keywordTotalCount);
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			//닫기
			case R.id.keywordActivity_tvClose :
				finish();
				break;
				
			//on/off 토글버튼
			case R.id.keywordActivity_btnOnOffToggle :
			{
				// The tag set in loadToggleState holds the current state, and this handler flips
				// it.
				String toggleTag = (String) toggleButton.getTag();
				String onOffKeywordAlimToggle = "";
				if(toggleTag.equals("off")) {
					//on
					toggleButton.setBackgroundResource(R.drawable.toggle_on);
					onOffKeywordAlimToggle = "on";
					keywordAlimOn = true;
				} else if(toggleTag.equals("on")) {
					//off
					toggleButton.setBackgroundResource(R.drawable.toggle_off);
					onOffKeywordAlimToggle = "off";
					keywordAlimOn = false;
				}
				
				//입력창 활성화 on/off
				setInputEnabled(keywordAlimOn);
				
				// The new tag is stored so that the next tap flips back.
				toggleButton.setTag(onOffKeywordAlimToggle);
				
				//1. OFF/ON 저장
				
				
				prefs.putString("PREF_ALIM_KEYWORD_TOGGLE", onOffKeywordAlimToggle);
				
				//2. 리스트 버튼 상태 on/off
				keywordAdapter.setKeywordAlimOn(keywordAlimOn);
				
				//3. 키워드 리스트가 없을 경우 알림설정 on 일때 자동으로 입력창으로 포커스
				int keywordCount = keywordAdapter.getKeywordCount();
				// Turning alerts on with an empty list moves focus to the input and forces the
				// keyboard up.
				if(keywordCount == 0 && keywordAlimOn) {
					keywordInput.requestFocus();
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
						        InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
					
				
				// Turning alerts off hides the keyboard and moves focus away from the input.
				if(keywordAlimOn == false) {		//키워드 알림설정 off 시 키보드 내림
					hideKeyboard();
				}
				
				
				// Redraws the rows so they pick up the new alert state passed to the adapter.
				keywordAdapter.notifyDataSetChanged();
				
			}
				break;
			
			//키워드 추가 버튼
			case R.id.keywordActivity_btnKeywordAdd :
				
				//알림설정 off 일때 키워드 추가 버튼 터치시 안내 토스트
				
				if(keywordAlimOn == false) {
					
					// While alerts are off, the add button only shows a toast, and the input is
					// left untouched.
					Toast.makeText(context, getString(R.string.setKewordAlimOn_txt), Toast.LENGTH_SHORT).show();
					
				} else {
					
					//입력값 체크
					String addKeyWord = keywordInput.getText().toString();
					// Same check-and-add path as the Done key.
					if(validateKeyword(addKeyWord)) {
						//키워드 추가
						addKeyword(addKeyWord);
						
						//키보드 감추기
						hideKeyboard();
					} 
				}
				
				
				break;
		}
		
	}
	
}
