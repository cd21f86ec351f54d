// ゲームのネイティブライブラリの代役: native の呼び出しを記録する。
package host;

import jp.telsabex.Maou.InAppPurchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@Implements( InAppPurchase.class )
public class ShadowInAppPurchase extends ShadowActivity {

  public static final List<String> calls = new ArrayList<>();

  @Implementation
  protected static void onSuccess( String item_id ) {
    calls.add( "onSuccess(" + item_id + ")" );
  }

  @Implementation
  protected static void onCancel() {
    calls.add( "onCancel()" );
  }

  @Implementation
  protected static void chkShowMap() {
    calls.add( "chkShowMap()" );
  }
}
