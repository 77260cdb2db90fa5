/*
 * Lets the user edit a quote's text, author and alignment, then returns the result to the caller
 * through setResult. onCreate reads everything from the launching intent's extras: quote type,
 * alignment index, text, author, font size index and font file name. Custom quotes can be edited
 * freely and show an author field. Other types hide the author, and an input filter plus a
 * disabled selection menu let the user add or remove only spaces and line breaks. Margins depend
 * on orientation and are recomputed on configuration changes, and the soft keyboard is hidden
 * whenever the window gains focus.
 */
package cc.readio.readiowidgetc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

public class EditTextActivity extends Activity{

    EditText edtQuote=null;
    EditText edtAuthor=null;
    TextView txtTitle = null;
    TextView txtMessage = null;
    RadioGroup radGrpTextAlignment=null;
    Button btnCancel=null;
    Button btnOk=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);

        radGrpTextAlignment = findViewById(R.id.radGrpTextAlignment);
        edtQuote = findViewById(R.id.edtQuote);
        edtAuthor = findViewById(R.id.edtAuthor);
        txtTitle = findViewById(R.id.txtTitle);
        txtMessage = findViewById(R.id.txtMessage);
        btnCancel = findViewById(R.id.btnCancel);
        btnOk = findViewById(R.id.btnOk);

        // getExtras() and the KEY_FONT string are dereferenced without null checks, while missing
        // int extras read as 0.
        int quoteType = getIntent().getExtras().getInt("KEY_TYPE");
        int textAlignment = getIntent().getExtras().getInt("KEY_TEXT_ALIGNMENT");
        String strQuote = getIntent().getExtras().getString("KEY_QUOTE");
        String strAuthor = getIntent().getExtras().getString("KEY_AUTHOR");
        int fontIdx = getIntent().getExtras().getInt("KEY_FONTSIZE_INDEX");
        // A negative index means the stored default size is used instead.
        if (fontIdx < 0)    fontIdx = common.readPrefsToGetDefaultTextSizeIndex(this);
        int fontSizeQ = common.arrTextSizes[fontIdx];
        // Author text is two steps smaller in the size table, clamped at the first entry: index 4
        // uses entry 2, and index 1 uses entry 0.
        int fontSizeA = common.arrTextSizes[fontIdx>=2 ? fontIdx-2 : 0];

        final String strFont = getIntent().getExtras().getString("KEY_FONT");
        // An empty name sets the default typeface. A named file that does not exist leaves the
        // layout's typeface as it is.
        if ( strFont.length()>0 ) {
            File typeFaceFile = new File(common.EXTERNAL_STORAGE_FOLDER+"font/" + strFont );
            if (typeFaceFile.exists()) {
                Typeface typeface = Typeface.createFromFile( typeFaceFile );
                edtQuote.setTypeface( typeface );
                edtAuthor.setTypeface( typeface );
            }
        }
        else
        {
            edtQuote.setTypeface( Typeface.DEFAULT );
            edtAuthor.setTypeface( Typeface.DEFAULT );
        }

        // Custom quotes are fully editable with a visible author field. Any other type only allows
        // layout changes, so the author field is hidden and the explanatory message is shown.
        if (quoteType == common.QUOTE_TYPE_CUSTOM){
            txtTitle.setText("編輯【讀樂句】");
            edtAuthor.setVisibility(View.VISIBLE);
            txtMessage.setVisibility(View.GONE);
        }
        else {
            txtTitle.setText("調整對齊與換行");
            edtAuthor.setVisibility(View.GONE);
            txtMessage.setVisibility(View.VISIBLE);
        }

        // The button is checked before the listener is attached, so the listener does not fire
        // here; the switches below apply the initial gravity instead.
        radGrpTextAlignment.check( radGrpTextAlignment.getChildAt(textAlignment).getId() );
        radGrpTextAlignment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The checked button's position in the group, not its id, picks the gravity. The
                // buttons must therefore stay in the order left, center, right.
                int pos = radioGroup.indexOfChild(findViewById(checkedId));
                switch (pos){
                    case 0:
                        edtQuote.setGravity(Gravity.LEFT);
                        edtAuthor.setGravity(Gravity.LEFT);
                        break;
                    case 1:
                        edtQuote.setGravity(Gravity.CENTER);
                        edtAuthor.setGravity(Gravity.CENTER);
                        break;
                    case 2:
                        edtQuote.setGravity(Gravity.RIGHT);
                        edtAuthor.setGravity(Gravity.RIGHT);
                        break;
                }
            }
        });

        edtQuote.setText(strQuote);
        switch (textAlignment){
            case 0:
                edtQuote.setGravity(Gravity.LEFT);
                break;
            case 1:
                edtQuote.setGravity(Gravity.CENTER);
                break;
            case 2:
                edtQuote.setGravity(Gravity.RIGHT);
                break;
        }
        edtQuote.setTextSize( fontSizeQ );

        if (quoteType != common.QUOTE_TYPE_CUSTOM)
        {
            edtQuote.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // Returning false from onCreateActionMode cancels the selection menu, so cut and paste
            // are not offered in this mode.
            edtQuote.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
            });

            // Only line breaks and spaces may be inserted or deleted; other edits keep the original text
            edtQuote.setFilters(new InputFilter[] {new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Under the InputFilter contract, null accepts the change, and a returned
                    // string replaces the incoming text. Returning the text that was about to be
                    // replaced therefore leaves that range as it was, which is the default outcome
                    // here.
                    String destTobeReplaced = dest.subSequence(dstart, dend).toString();
                    // Deleting exactly one space or line break returns "" and goes through.
                    // Deleting anything else, such as "ab" or "\n\n" in one step, puts the same
                    // text back.
                    if ( source.equals("") ) {
                        // allow deleting
                        if ( destTobeReplaced.equals("\n") || destTobeReplaced.equals(" ") )
                            destTobeReplaced = "";
                    } else {
                        String src = source.subSequence(start,end).toString();
                        // A single space or line break is accepted while the editor has 18 lines
                        // or fewer; past that, "" is returned and nothing is inserted. The count
                        // is taken before the insert, so a break typed at 18 lines can make 19.
                        // Any other character or multi-character input keeps the old text.
                        if (src.equals("\n") || src.equals(" ")) {
                            if (edtQuote.getLineCount() <= 18)
                                destTobeReplaced = null;
                            else
                                destTobeReplaced = "";
                        }
                    }
                    return destTobeReplaced;
                }
            }});
        }

        edtAuthor.setText(strAuthor);
        switch (textAlignment){
            case 0:
                edtAuthor.setGravity(Gravity.LEFT);
                break;
            case 1:
                edtAuthor.setGravity(Gravity.CENTER);
                break;
            case 2:
                edtAuthor.setGravity(Gravity.RIGHT);
                break;
        }
        edtAuthor.setTextSize(fontSizeA);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result carries the edited text, the author and the checked button's index,
                // which uses the same 0 left, 1 center, 2 right order as KEY_TEXT_ALIGNMENT.
                Bundle bundle = new Bundle();
                bundle.putString("KEY_QUOTE", edtQuote.getText().toString());
                bundle.putString("KEY_AUTHOR", edtAuthor.getText().toString());
                bundle.putInt("KEY_TEXT_ALIGNMENT", radGrpTextAlignment.indexOfChild(radGrpTextAlignment
                        .findViewById(radGrpTextAlignment.getCheckedRadioButtonId())));
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        setEditMargin();
    }

    /**
     * Re-runs setEditMargin so the margins follow the new orientation when the activity handles
     * the change without being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setEditMargin();
    }

    /**
     * Margin constants are in dp; each is multiplied by screen density and rounded, so a constant
     * of 10 at density 2.0 gives 20 px on each side. Portrait and landscape use different
     * constants, and both edit fields always get the same margins.
     */
    private void setEditMargin(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        LinearLayout.LayoutParams paramsQuote = (LinearLayout.LayoutParams)edtQuote.getLayoutParams();
        LinearLayout.LayoutParams paramsAuthor = (LinearLayout.LayoutParams)edtAuthor.getLayoutParams();

        if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
            paramsQuote.leftMargin = Math.round(common.PORTRAIT_LR_MARGIN * displayMetrics.density);
            paramsQuote.rightMargin = Math.round(common.PORTRAIT_LR_MARGIN * displayMetrics.density);
            edtQuote.setLayoutParams(paramsQuote);

            paramsAuthor.leftMargin = Math.round(common.PORTRAIT_LR_MARGIN * displayMetrics.density);
            paramsAuthor.rightMargin = Math.round(common.PORTRAIT_LR_MARGIN * displayMetrics.density);
            edtAuthor.setLayoutParams(paramsAuthor);
        }
        else{
            paramsQuote.leftMargin = Math.round(common.LANDSCAPE_LR_MARGIN * displayMetrics.density);
            paramsQuote.rightMargin = Math.round(common.LANDSCAPE_LR_MARGIN * displayMetrics.density);
            edtQuote.setLayoutParams(paramsQuote);

            paramsAuthor.leftMargin = Math.round(common.LANDSCAPE_LR_MARGIN * displayMetrics.density);
            paramsAuthor.rightMargin = Math.round(common.LANDSCAPE_LR_MARGIN * displayMetrics.density);
            edtAuthor.setLayoutParams(paramsAuthor);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The hide request is posted so it runs after the focus change is handled. HIDE_NOT_ALWAYS
        // leaves the keyboard up if it was forced open.
        if ( hasFocus && edtQuote!= null ) {
            edtQuote.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtQuote.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
        }
    }
}
