/*
 * A DynamoDB mapper bean for the RadioUrls table: each item is keyed by an integer RadioId and
 * holds two strings, Url and Web, read and written through annotated getters and plain setters.
 */
package com.garmeren.module.ibaa;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "RadioUrls")
public class RadioUrls {
    private Integer RadioId;
    private String Url;
    private String Web;

    /**
     * RadioId is the item's hash key, so it must be set before saving or loading.
     */
    @DynamoDBAttribute(attributeName = "RadioId")
    @DynamoDBHashKey(attributeName = "RadioId")
    public Integer getRadioId() {
        return RadioId;
    }

    public void setRadioId(Integer RadioId) {
        this.RadioId = RadioId;
    }

    @DynamoDBAttribute(attributeName = "Url")
    public String getUrl() {
        return Url;
    }

    public void setUrl(String Url) {
        this.Url = Url;
    }
    @DynamoDBAttribute(attributeName = "Web")
    public String getWeb() {
        return Web;
    }

    public void setWeb(String Web) {
        this.Web = Web;
    }

}
