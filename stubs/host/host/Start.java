// 端末の代役: InAppPurchase を起動し、購入画面の答えを返す。
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import jp.telsabex.Maou.InAppPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith( RobolectricTestRunner.class )
public class Start {

  public static ActivityController<InAppPurchase> launch( PlayStore play, String item_id ) {
    ShadowLog.stream = System.out;
    ShadowInAppPurchase.calls.clear();
    // A device resolves this bind through the installed Play package; here Robolectric hands back
    // play for this exact intent.
    Intent bind = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
    shadowOf( RuntimeEnvironment.getApplication() ).setComponentNameAndServiceForBindServiceForIntent( bind, new ComponentName( "com.android.vending", "Billing" ), play );
    ActivityController<InAppPurchase> controller = Robolectric.buildActivity( InAppPurchase.class, new Intent().putExtra( "item_id", item_id ) ).setup();
    shadowOf( Looper.getMainLooper() ).idle();
    return controller;
  }

  // 購入画面が開いていれば答えを返し、出たダイアログを返す
  public static AlertDialog answer( PlayStore play, Activity activity ) throws Exception {
    var request = shadowOf( activity ).getLastIntentSenderRequest();
    if( request != null ) {
      // Rather than starting the purchase screen as a device would, passes its saved intent
      // straight to PlayStore.answer.
      var result = play.answer( shadowOf( ( (RoboIntentSender) request.intentSender ).getPendingIntent() ).getSavedIntent() );
      shadowOf( activity ).callOnActivityResult( request.requestCode, result.getResultCode(), result.getResultData() );
    }
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  public static void pressOk( AlertDialog dialog ) {
    dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
    shadowOf( Looper.getMainLooper() ).idle();
  }

  @Test
  public void start() throws Exception {
    PlayStore play = new PlayStore();
    Activity activity = launch( play, System.getProperty( "item_id" ) ).get();
    AlertDialog dialog = answer( play, activity );
    if( dialog != null ) {
      System.out.println( shadowOf( dialog ).getTitle() + ": " + shadowOf( dialog ).getMessage() );
      pressOk( dialog );
    }
    System.out.println( "native: " + ShadowInAppPurchase.calls + ", finishing: " + activity.isFinishing() );
  }
}
