package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to the zodiac lists (get_all_zodiacs, get_zodiac_by_account,
 * get_zodiac_by_symbol, and get_favorites for horoscopes):
 * {"result":[{"id":1,"symbol":3,"level":1,"gene":"..","birth":"1700000000","owner":"..","data":"{\"name\":..,\"description\":..}"}]}.
 */
public class ConstellationBeen {
    private List<ResultEntity> result;

    public List<ResultEntity> getResult() {
        return result;
    }

    public static class ResultEntity {
        private long id;
        /**
         * symbol and level are primitives, so a missing value reads as 0.
         */
        private int symbol;
        private int level;
        private String gene;
        /**
         * birth comes as quoted text, not as a number, so convert it before comparing.
         */
        private String birth;
        private String owner;
        /**
         * data is JSON text holding the name and description, and needs its own parse.
         */
        private String data;

        public long getId() {
            return id;
        }

        public int getSymbol() {
            return symbol;
        }

        public int getLevel() {
            return level;
        }

        public String getGene() {
            return gene;
        }

        public String getBirth() {
            return birth;
        }

        public String getOwner() {
            return owner;
        }

        public String getData() {
            return data;
        }
    }
}
