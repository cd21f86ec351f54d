/*
 * Robolectric tests that drive InAppPurchase through the PlayStore fake of the Play billing
 * service. Each test hands an item id to Start.launch, which binds this test's PlayStore and lets
 * the main looper run. Start.answer then feeds the purchase screen's request to PlayStore and
 * returns the dialog that follows. The tests check the dialog message, the native calls that
 * ShadowInAppPurchase records, and whether the activity finishes. JUnit builds a new instance for
 * each test method, so every test gets a fresh PlayStore whose paid flag decides between a bought
 * item and a cancellation.
 */
package jp.telsabex.Maou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import host.PlayStore;
import host.ShadowInAppPurchase;
import host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class InAppPurchaseTest {

  private final PlayStore play = new PlayStore();

  @Test
  public void paidPurchaseIsConsumedAndGiven() throws Exception {
    play.paid = true;
    InAppPurchase activity = Start.launch( play, "maou.g2000" ).get();
    AlertDialog dialog = Start.answer( play, activity );
    assertEquals( "2000Gを購入しました", shadowOf( dialog ).getMessage() );
    // Empty because the activity consumed the token that PlayStore.answer added, and
    // consumePurchase removed it.
    assertTrue( play.owned.isEmpty() );
    Start.pressOk( dialog );
    // The game id g2000, not the Play product id maou.g2000, reaches onSuccess, followed by
    // chkShowMap.
    assertEquals( List.of( "onSuccess(g2000)", "chkShowMap()" ), ShadowInAppPurchase.calls );
    assertTrue( activity.isFinishing() );
  }

  @Test
  public void unpaidTryIsCancelled() throws Exception {
    InAppPurchase activity = Start.launch( play, "maou.g12000" ).get();
    AlertDialog dialog = Start.answer( play, activity );
    assertEquals( "購入をキャンセルしました", shadowOf( dialog ).getMessage() );
    Start.pressOk( dialog );
    assertEquals( List.of( "onCancel()", "chkShowMap()" ), ShadowInAppPurchase.calls );
    assertTrue( activity.isFinishing() );
  }

  @Test
  public void unsoldItemOpensNothing() throws Exception {
    InAppPurchase activity = Start.launch( play, "maou.g1" ).get();
    // maou.g1 is not in the catalogue, so getBuyIntent returns a non-zero code and no purchase
    // screen is requested.
    assertNull( shadowOf( activity ).getLastIntentSenderRequest() );
    assertNull( Start.answer( play, activity ) );
    assertTrue( ShadowInAppPurchase.calls.isEmpty() );
  }

  @Test
  public void leavingUnbindsPlay() {
    Start.launch( play, "maou.g2000" ).destroy();
    assertEquals( 1, shadowOf( RuntimeEnvironment.getApplication() ).getUnboundServiceConnections().size() );
  }

  @Test
  public void productsHaveNamesAndGameIds() {
    InAppPurchase activity = new InAppPurchase();
    for( String gold : new String[] { "2000", "12000", "60000", "200000" } ) {
      assertEquals( gold + "G", activity.getItemName( "maou.g" + gold ) );
      assertEquals( "g" + gold, activity.getItemId( "maou.g" + gold ) );
    }
  }
}
