package com.evranix.feedprovider;

public class Who {
        private String who;
        private Who(String who) {
            this.who = who;
        }
        /**
         * Rejecting null here keeps hashCode and equals from failing on a null field.
         */
        public static Who newInstance(String who) {
            if (who == null) {
                throw new IllegalArgumentException("who cannot be null");
            }
            return new Who(who);
        }

        /**
         * Uses only who, as equals does, so equal instances always hash alike.
         */
        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + who.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            // An instance of Who is equal to o if
            // o is also an instance of Who and has the
            // same field values.
            if (!(o instanceof Who)) {
                return false;
            }
            return who.equals(((Who)o).who); 
        }
        @Override
        public String toString() {
            return who;
        }
    }
