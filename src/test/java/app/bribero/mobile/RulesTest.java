package app.bribero.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RulesTest {
    @Test public void pairingTargetTakesOnlyHttpHostsWithoutUserInfo() {
        assertEquals("https://desk.example", PairingTarget.origin("HTTPS://Desk.EXAMPLE/a/b?c=d#e"));
        assertEquals("http://192.168.1.20:8080", PairingTarget.origin("http://192.168.1.20:8080"));
        for (String refused : new String[] {null, "ftp://x", "desk.example", "http:///path",
                "http://user:pass@desk.example", "http://desk example"}) {
            assertThrows(refused, IllegalArgumentException.class, () -> PairingTarget.origin(refused));
        }
    }

    @Test public void completionCursorCountsTurnsSinceThePreviousPoll() {
        CompletionCursor cursor = new CompletionCursor();
        assertEquals(0, cursor.advance("a", 5));
        assertEquals(2, cursor.advance("a", 7));
        assertEquals(0, cursor.advance("a", 4));
        assertEquals(1, cursor.advance("a", 5));
        assertEquals(3, cursor.advance("b", 3));
    }

    @Test public void workspaceLoadStateClampsKeepsFirstFailureAndItsError() {
        WorkspaceLoadState state = new WorkspaceLoadState();
        state.start();
        state.update(150);
        assertEquals(100, state.progress);
        state.start();
        state.update(-5);
        assertEquals(0, state.progress);
        state.update(45);
        state.update(30);
        assertEquals(45, state.progress);
        state.fail("first");
        state.fail("second");
        state.finish();
        assertEquals("first", state.error);
        assertFalse(state.loading);
    }
}
