/*
 * A run of the start (bash stubs/start ConnectAutomatically): the automatic connection with the
 * desktop stand-in from the app's start, printing each step, the events the app sends the page,
 * the dialogs it shows and what the desktop shows. The steps are the tests' own
 * (AutomaticConnectionTest), in their order: a computer chooser left open past the attempt's
 * deadline, which ends as expired; connect from the page, which agrees a key with the
 * desktop and then stops at the connection word list (none ships); a desktop-started invitation,
 * which starts once only; a pending connection recovered through pause and resume and committed;
 * a tampered commitment or reveal refused.
 */
package standin;

import com.altavan.ai.AutomaticConnectionTest;

import org.junit.Before;

public class ConnectAutomatically extends AutomaticConnectionTest {
    @Before public void printSteps() { log = Start::print; }
}
