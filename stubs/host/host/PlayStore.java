// Google Play 課金サービスの代役: 4商品を売り、未払いで答える。
package host;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {

  private static final List<String> CATALOGUE = List.of( "maou.g2000", "maou.g12000", "maou.g60000", "maou.g200000" );

  public final Set<String> owned = new HashSet<>();

  // テストだけが true にする
  public boolean paid = false;

  /**
   * Ignores apiVersion, packageName and type, which the real service checks.
   */
  @Override
  public Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload ) {
    Bundle bundle = new Bundle();
    if( !CATALOGUE.contains( sku ) ) {
      bundle.putInt( "RESPONSE_CODE", 4 );
      return bundle;
    }
    Intent buy = new Intent( "com.android.vending.billing.PURCHASE" ).putExtra( "productId", sku );
    bundle.putInt( "RESPONSE_CODE", 0 );
    bundle.putParcelable( "BUY_INTENT", PendingIntent.getActivity( RuntimeEnvironment.getApplication(), 0, buy, PendingIntent.FLAG_IMMUTABLE ) );
    return bundle;
  }

  public ActivityResult answer( Intent buy ) throws Exception {
    if( !paid ) {
      return new ActivityResult( Activity.RESULT_CANCELED, new Intent().putExtra( "RESPONSE_CODE", 1 ) );
    }
    String token = UUID.randomUUID().toString();
    owned.add( token );
    JSONObject purchase = new JSONObject().put( "productId", buy.getStringExtra( "productId" ) ).put( "purchaseToken", token );
    // Unlike the real service's result, carries no RESPONSE_CODE or signature extra.
    return new ActivityResult( Activity.RESULT_OK, new Intent().putExtra( "INAPP_PURCHASE_DATA", purchase.toString() ) );
  }

  @Override
  public int consumePurchase( int apiVersion, String packageName, String purchaseToken ) {
    return owned.remove( purchaseToken ) ? 0 : 8;
  }
}
