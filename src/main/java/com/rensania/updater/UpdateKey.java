/*
 * Holds an RSA public key as PEM text, with BEGIN and END PUBLIC KEY marker lines around Base64,
 * in the form that SignedCatalog's constructor strips and decodes.
 */
package com.rensania.updater;

final class UpdateKey {
  /**
   * A SignedCatalog built from this text accepts only signatures made with the matching private
   * key.
   */
  static final String PEM = "-----BEGIN PUBLIC KEY-----\n"
    + "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEApyUBB3WvWG9m/an1rh80\n"
    + "XRlpZCJLSy0q2dEVIBJZiIVYANxCX5vU674Ui5shBjqXO/U49p5LTv/IWbHbOaAO\n"
    + "86nZmWCaB1i6iQofwSFAoGOQkXajttIyuPfAqk93JCGd7xFZ6VXztNX80ndVBj6t\n"
    + "ZQWHgAbH/ze+FzxNdyAY64SJtJnIN8pZ+JAv+LHOjTufZffZDqAEyMUuTiq/hTXv\n"
    + "kdgNBBr2geuhbMMlX90/NHnsAbFeum81oDaKXdgxkP3JM6rY7Pu2pXyR30ZVp2jB\n"
    + "WYhillcBzjFLF1MRK5NvvgwXJVHGUBIGCeeCx3tK0I38CyxwQE470wObBOCVN6sE\n"
    + "SJRU24NHT+o7QZnnDQTaEYghYPF/AfW45actZtuQOuhGnQeG41nwuGJWGCdIbmtI\n"
    + "Vpd7Zq4aOW/y/FWsL/0lXXW7HVVcRbSpHLDJXLxR1wsExXRCNhCFCjI9ySOYLUe2\n"
    + "PwBQSIYuIk0hvvu05yykxIsyGV2iwwXMhCP4OEfRvuyBAgMBAAE=\n"
    + "-----END PUBLIC KEY-----\n";
}
