package au.ixvito;

import java.util.HashMap;

public interface IFileDownload {
    String _Identifier();
    String _InfoUrl();
    String _BytesUrl();
    HashMap<String, String> _GetFields();
}
