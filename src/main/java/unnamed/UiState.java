package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * An immutable snapshot of the sharing screen's state. copy builds a new instance, taking each
 * field either from a source instance or from an argument, as a bit mask selects. equals and
 * hashCode compare all ten fields. url, qr and error may be null, but shared and transfers are
 * used directly in equals, hashCode and copy's callers, so a null list throws NullPointerException
 * there.
 */
public final class UiState {
    public final boolean running;
    public final boolean starting;
    public final String url;
    public final ImageHandle qr;
    public final boolean noWifi;
    public final int clients;
    public final int downloads;
    public final List shared;
    public final List transfers;
    public final String error;

    public UiState(boolean running, boolean starting, String url, ImageHandle qr, boolean noWifi, int clients, int downloads, List shared, List transfers, String error) {
        this.running = running;
        this.starting = starting;
        this.url = url;
        this.qr = qr;
        this.noWifi = noWifi;
        this.clients = clients;
        this.downloads = downloads;
        this.shared = shared;
        this.transfers = transfers;
        this.error = error;
    }

    // Bits of i select which values are taken from source instead of the arguments.
    public static UiState copy(UiState source, boolean running, boolean starting, String url, ImageHandle qr, boolean noWifi, int clients, int downloads, ArrayList shared, List transfers, String error, int i) {
        // For example, i = 5 (bits 1 and 4) takes running and url from source and the other eight
        // values from the arguments.
        boolean _running = (i & 1) != 0 ? source.running : running;
        boolean _starting = (i & 2) != 0 ? source.starting : starting;
        String _url = (i & 4) != 0 ? source.url : url;
        ImageHandle _qr = (i & 8) != 0 ? source.qr : qr;
        boolean _noWifi = (i & 16) != 0 ? source.noWifi : noWifi;
        int _clients = (i & 32) != 0 ? source.clients : clients;
        int _downloads = (i & 64) != 0 ? source.downloads : downloads;
        List _shared = (i & 128) != 0 ? source.shared : shared;
        List _transfers = (i & 256) != 0 ? source.transfers : transfers;
        String _error = (i & 512) != 0 ? source.error : error;
        source.getClass();
        return new UiState(_running, _starting, _url, _qr, _noWifi, _clients, _downloads, _shared, _transfers, _error);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof UiState)) {
            return false;
        } else {
            UiState other = (UiState) o;
            if (running != other.running) {
                return false;
            } else if (starting != other.starting) {
                return false;
            } else if (!Comparisons.areEqual(url, other.url)) {
                return false;
            } else if (!Comparisons.areEqual(qr, other.qr)) {
                return false;
            } else if (noWifi != other.noWifi) {
                return false;
            } else if (clients != other.clients) {
                return false;
            } else if (downloads != other.downloads) {
                return false;
            } else if (!shared.equals(other.shared)) {
                return false;
            } else if (!transfers.equals(other.transfers)) {
                return false;
            } else {
                return Comparisons.areEqual(error, other.error);
            }
        }
    }

    @Override
    public final int hashCode() {
        // The hash starts from running and, for each later field in declaration order, multiplies
        // the running value by 31 before adding the next field. The HashUtil helpers fold the
        // boolean and int fields into this chain, and null strings and images count as 0.
        int h = Boolean.hashCode(running);
        int result = 31;
        int r = HashUtil.mixBoolean(h * 31, 31, starting);
        h = (r + (url == null ? 0 : url.hashCode())) * result;
        r = HashUtil.mixBoolean((h + (qr == null ? 0 : qr.hashCode())) * result, result, noWifi);
        h = HashUtil.mixInt(clients, r, result);
        h = HashUtil.mixInt(downloads, h, result);
        h = (h + shared.hashCode()) * result;
        h = (h + transfers.hashCode()) * result;
        return h + (error == null ? 0 : error.hashCode());
    }

    @Override
    public final String toString() {
        return "UiState(running=" + running + ", starting=" + starting + ", url=" + url + ", qr=" + qr + ", noWifi=" + noWifi + ", clients=" + clients + ", downloads=" + downloads + ", shared=" + shared + ", transfers=" + transfers + ", error=" + error + ")";
    }
}
