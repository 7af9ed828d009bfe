package pt.aldalor.mafra_experience;

import org.junit.Before;
import org.junit.BeforeClass;

import pt.aldalor.backend.database.DBHelper;

import static pt.aldalor.mafra_experience.AppTestSupport.*;

/** Set-up shared by AgendaRoutesTest, ListsTest and MoreTest: the server reset once, then an empty database and a started app. */
public abstract class StartedAppTest {
    MainActivity main;
    DBHelper db;

    @BeforeClass
    public static void server() throws Exception {
        resetServer();
    }

    @Before
    public void start() throws Exception {
        control("{\"fail\":0,\"priority\":0}");
        emptyDatabase();
        db = App.Companion.getInstance().getDatabase();
        main = startApp(null);
    }
}
