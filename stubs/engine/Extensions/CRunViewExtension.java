/* Stand-in for the engine's runtime (not the engine): the base of an extension object that shows a view. */
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Services.CBinaryFile;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

public class CRunViewExtension {
    public CObject ho;
    public CRun rh;
    public View view;

    // Keeps the view and puts it in the control view at the object's place and size
    public void setView(View v) {
        view = v;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ho.hoImgWidth, ho.hoImgHeight);
        params.leftMargin = ho.hoX;
        params.topMargin = ho.hoY;
        ho.hoAdRunHeader.rhApp.controlView.addView(v, params);
    }

    public void setViewX(int x) {
        place().leftMargin = x;
        view.requestLayout();
    }

    public void setViewY(int y) {
        place().topMargin = y;
        view.requestLayout();
    }

    public void setViewWidth(int width) {
        place().width = width;
        view.requestLayout();
    }

    public void setViewHeight(int height) {
        place().height = height;
        view.requestLayout();
    }

    private FrameLayout.LayoutParams place() {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    public int getNumberOfConditions() {
        return 0;
    }

    public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version) {
    }

    public int handleRunObject() {
        return 0;
    }

    public void destroyRunObject(boolean bFast) {
    }

    public void pauseRunObject() {
    }

    public void continueRunObject() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public boolean condition(int num, CCndExtension cnd) {
        return false;
    }

    public void action(int num, CActExtension act) {
    }

    public CValue expression(int num) {
        return null;
    }
}
