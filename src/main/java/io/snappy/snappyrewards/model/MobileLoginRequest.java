/*
 * Login request with telephone, validation code and corp id; the fields are package-private, so
 * outside this package they are filled through the three-argument constructor.
 */
package io.snappy.snappyrewards.model;

public class MobileLoginRequest {




    String telephone;
    String validationCode;

    String corpId;

    public MobileLoginRequest(){
        super();
    }

    public MobileLoginRequest(String telephone, String validationCode, String corpId){
        super();
        this.telephone = telephone;
        this.validationCode = validationCode;
        this.corpId = corpId;
    }

}
