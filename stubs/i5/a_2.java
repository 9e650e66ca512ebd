// Stand-in for the base class of BluetoothConnection: the code only needs it to be a Context.
package i5;

import android.app.Application;

public class a_2 extends Application {}
