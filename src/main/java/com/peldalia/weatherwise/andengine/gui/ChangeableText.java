package com.peldalia.weatherwise.andengine.gui;

import android.util.Log;

import org.andengine.entity.text.Text;
import org.andengine.entity.text.exception.OutOfCharactersException;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Extension of Text that reserves a large character buffer up front
 * so the text can be updated later.
 */
public class ChangeableText extends Text implements IMeasurable {

    /**
     * Maximum number of characters any later setText may hold. Longer text is logged, not thrown.
     */
    static final int DEFAULT_CHAR_BUFFER=1000;

    private int currentCount = 0;

    public ChangeableText(
                          float pX, float pY,
                          IFont pFont,
                          CharSequence pText,
                         VertexBufferObjectManager pVertexBufferObjectManager){
        super(pX, pY, pFont, pText, DEFAULT_CHAR_BUFFER,pVertexBufferObjectManager);

        // Tracked separately so that getHeight can report zero for empty text.
        currentCount = pText.length();
    }

    public void setText(CharSequence pText) throws OutOfCharactersException {
        try {
            super.setText(pText);
        }catch(IndexOutOfBoundsException e){
            Log.e("peldalia", "unable to set text: "+pText +", max length: " + getCharactersMaximum());
        }
        currentCount = pText.length();
    }

    // allows you to get the number of characters expected by the
    // current text object
    public int getCurrentCharCount(){
        return currentCount;
    }


    // empty text has no height
    public float getHeight() {
        return currentCount == 0 ? 0 : super.getHeight();
    }
}
