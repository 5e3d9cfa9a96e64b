import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void stop() {
        GameHarness.stop();
    }

    @Test
    public void midletStartsAndRunsItsFirstLoadingStep() throws Exception {
        GameHarness game = GameHarness.start(null);
        // The canvas exists and the resource index names have been read.
        assertNotNull(game.get("GameController", "canvas"));
        assertTrue(((String[]) game.get("ResourceReader", "names")).length > 0);
        // Mode 0 loads the glyph set and the loading caption, then hands over to the sound question.
        game.await(1, 2);
        assertNotNull(game.get("GameData", "loadingText"));
        // Two texts are loaded, yes and no.
        assertEquals(2, ((byte[][]) game.get("GameData", "yesNoTexts")).length);
    }
}
