/*
 * Runs one Google Play in-app purchase for the item named by the "item_id" extra of the launching
 * Intent. onCreate binds the billing service, and onServiceConnected then calls requestPurchasing,
 * which opens Play's purchase screen under request code 1001. onActivityResult handles that
 * result. On RESULT_OK it consumes the purchase, shows a confirmation dialog and reports the item
 * to native code through onSuccess. Any other result shows a cancel dialog and calls onCancel. In
 * both cases the dialog's OK button calls chkShowMap and finishes the activity through the static
 * mActivity.
 */
package jp.telsabex.Maou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

// グーグル課金
public class InAppPurchase extends Activity {

  /**
   * Both fields hold the most recently created instance, which the dialog listeners use to finish
   * the activity.
   */
  private static Activity mActivity = null;
  private static Context  mContext = null;

  // 課金情報
  private static final Integer BILLING_RESPONSE_RESULT_OK = 0;          // 成功/正常
  private static final Integer BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // ユーザによるキャンセル

  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected; requestPurchasing and
   * onActivityResult call through it.
   */
  private IInAppBillingService billingService = null;
  private ServiceConnection serviceConnection = null;

  private String item_id = null;

  // 購入成功時
  public static native void onSuccess( String item_id );
  // キャンセル時
  public static native void onCancel();

  /**
   * Declared native, so its body is supplied through JNI; both dialog OK handlers call it before
   * finishing.
   */
  public static native void chkShowMap();


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate( savedInstanceState );

    // Precondition: the launching Intent must carry extras with an "item_id" string.
    item_id = getIntent().getExtras().getString( "item_id" );

    mActivity = this;
    mContext = this;

    // The purchase is not requested here but only once the bind completes and onServiceConnected
    // runs.
    if ( this.serviceConnection == null ) {
      this.serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName compName, IBinder service)
        {
          // Turns the raw binder into the AIDL billing interface.
          InAppPurchase.this.billingService = IInAppBillingService.Stub.asInterface( service );

          // 購入処理
          requestPurchasing( item_id );
        }

        @Override
        public void onServiceDisconnected(ComponentName compName) {
          InAppPurchase.this.billingService = null;
        }
      };
    }

    // Binding needs an explicit package, because newer Android versions reject implicit service
    // intents in bindService.
    Intent intent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
    intent.setPackage( "com.android.vending" );
    bindService( intent, this.serviceConnection, Context.BIND_AUTO_CREATE );
  }

  public void onDestroy(){
    super.onDestroy();

    // Unbinds the connection that onCreate bound.
    if( this.serviceConnection != null ) {
      unbindService( this.serviceConnection );
    }
  }

  /**
   * Google Play への商品の購入をリクエストする
   */
  public void requestPurchasing( String product_id ) {

    // Any failure, such as a RemoteException, is only printed, and no purchase screen opens.
    try {

      // 購入する商品名を指定する
      Bundle buy_bundle = this.billingService.getBuyIntent( 3, getPackageName(), product_id, "inapp", "developerPayload" );

      // 購入処理を判定・結果を取得する
      int responseCode = buy_bundle.getInt( "RESPONSE_CODE" );

      // Every other code, including USER_CANCELED (1), is only logged.
      if( responseCode == BILLING_RESPONSE_RESULT_OK ) {
        // 正常に取得できた場合は、購入確認画面が呼び出される
        PendingIntent pending_intent = buy_bundle.getParcelable( "BUY_INTENT" );
        // Request code 1001 must match the check in onActivityResult; the three zeros are the
        // fill-in intent's flag mask, flags and extra flags.
        startIntentSenderForResult( pending_intent.getIntentSender(), 1001, new Intent(), 0, 0, 0 );
      }
      else {
        // RESPONSE_CODE に失敗情報が含まれている場合は、購入確認画面に遷移しない。

        Log.i("BillTest", "BillTestOrder not OK ret =>" + responseCode);
      }
    }
    catch( Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Maps the four known product ids to display names used in the success dialog; any other id
   * returns null.
   */
  protected String getItemName( String product_id ) {

    String item_name = null;

    if( product_id.equals( "maou.g2000" ) ) {
      item_name = "2000G";
    }
    else if( product_id.equals( "maou.g12000" ) ) {
      item_name = "12000G";
    }
    else if( product_id.equals( "maou.g60000" ) ) {
      item_name = "60000G";
    }
    else if( product_id.equals( "maou.g200000" ) ) {
      item_name = "200000G";
    }

    return item_name;
  }

  /**
   * Drops the "maou." prefix for the four known products, so "maou.g12000" becomes "g12000"; any
   * other id returns null.
   */
  protected String getItemId( String product_id ) {

    String item_id = null;

    if( product_id.equals( "maou.g2000" ) ) {
      item_id = "g2000";
    }
    else if( product_id.equals( "maou.g12000" ) ) {
      item_id = "g12000";
    }
    else if( product_id.equals( "maou.g60000" ) ) {
      item_id = "g60000";
    }
    else if( product_id.equals( "maou.g200000" ) ) {
      item_id = "g200000";
    }

    return item_id;
  }


  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Results under any other request code are ignored.
    if (requestCode == 1001) {

      int responseCode = data.getIntExtra("RESPONSE_CODE", 0 );

      // Any result other than RESULT_OK, including a user cancel, takes the cancel branch.
      if( resultCode == RESULT_OK ) {

          String purchase_data = data.getStringExtra( "INAPP_PURCHASE_DATA" );

          try {
            // A missing "productId" or "purchaseToken" key throws JSONException, which is caught
            // below, so neither the dialog nor onSuccess runs.
            JSONObject object = new JSONObject( purchase_data );
            String productId = object.getString( "productId" );
            String token = object.getString( "purchaseToken" );

            // Consuming the purchase token lets the same consumable item be bought again.
            int consumeResponseCode = this.billingService.consumePurchase( 3, getPackageName(), token );

            AlertDialog.Builder dialog = new AlertDialog.Builder( mContext );
            dialog.setTitle( "ゴールド購入" );
            dialog.setCancelable( false ); // ダイアログ以外がタッチされても閉じない

            dialog.setMessage( getItemName( productId ) + "を購入しました" );
            dialog.setNegativeButton( "OK", new AlertDialog.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                chkShowMap();
                mActivity.finish();
              }
            });
            dialog.show();

            // Runs right after the dialog is shown, without waiting for OK.
            onSuccess( getItemId( productId ) );
          }
          catch( Exception e ) {
            e.printStackTrace();
          }

      }
      else{

        AlertDialog.Builder dialog = new AlertDialog.Builder( mContext );
        dialog.setTitle( "ゴールド購入" );
        dialog.setMessage( "購入をキャンセルしました" );
        dialog.setCancelable( false ); // ダイアログ以外がタッチされても閉じない
        dialog.setNegativeButton( "OK", new AlertDialog.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            chkShowMap();
            mActivity.finish();
          }
        });
        dialog.show();

        // Like onSuccess, runs while the dialog is still open.
        onCancel();

      }
    }
  }
}
