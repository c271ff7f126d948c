/*
 * Reorders a LinearLayout's children by removing a view and re-adding it beside a target view's
 * position; exceptions are printed and swallowed.
 */
package com.garbezo.openitemcore.lib.utils;

import android.view.View;
import android.widget.LinearLayout;

public class LayoutHelper {

    /**
     * Moves a View within a LinearLayout Down by 1 element
     */
    public static void moveItemDown(LinearLayout parent, View item, View target){
        if(parent != null && item != null){
            try{
                // With children A, B, C and item and target both B, position is 2, so B ends last:
                // A, C, B. A missing target gives 0 and nothing moves.
                int position = parent.indexOfChild(target)+1;
                if(position > 0 && position < parent.getChildCount()){
                    parent.removeView(item);
                    parent.addView(item, position);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves a View within a LinearLayout Up by 1 element
     */
    public static void moveItemUp(LinearLayout parent, View item, View target){
        if(parent != null && item != null){
            try{
                int position = parent.indexOfChild(target);
                if(position >0){
                    parent.removeView(item);
                    // With item and target both B in A, B, C, B is re-added at index 0: B, A, C.
                    position--;
                    parent.addView(item, position);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
