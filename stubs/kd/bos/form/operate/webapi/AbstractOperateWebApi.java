/* Stand-in for the host platform: the API an import saves its rows through. */
package kd.bos.form.operate.webapi;

public abstract class AbstractOperateWebApi {
}
