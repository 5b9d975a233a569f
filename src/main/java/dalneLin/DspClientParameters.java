/*
 * Holds two public flags that the GUI sets to true when Ring or Disconnect is pressed; DspClient
 * passes the same instance to the session handler.
 */
package dalneLin;

//=================================================================================================
public class DspClientParameters
{
    public boolean ringFlag       = false;
    public boolean disconnectFlag = false;

    //=============================================================================================
    public DspClientParameters()
    {
    }
    //=============================================================================================
}
//=================================================================================================
